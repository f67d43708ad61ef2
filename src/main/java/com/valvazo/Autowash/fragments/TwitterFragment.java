/*
 * Shows a Twitter feed screen. onViewCreated reads the app content held by AppManager and the
 * fragment arguments to set an optionally blurred background, the title, and the back and follow
 * buttons, then starts a web request through getTwitterFeed. The response stores a JSON array in
 * jsonTwitterFeed and calls refreshTwitterFeed, which rebuilds the TwitterPost list and binds it
 * to the ListView through TwitterPostArrayAdapter. Request failures, parse failures and empty
 * feeds all go to displayTwitterFeedErrorMessage. The loadingOverlay and errorMessage fields must
 * be assigned before the request starts, because its callbacks use them.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFragment
    extends Fragment
{
    /**
     * Hosting context, set by either onAttach overload and set to null in onDetach;
     * refreshTwitterFeed checks it so that a response arriving after detach builds no adapter.
     */
    Context context;
    
    // UI Objects
    FrameLayout frameLayout;
    /**
     * Assigned in onViewCreated and read by displayTwitterFeedErrorMessage, so no error can be
     * shown before the view exists.
     */
    TextView errorMessage;
    /**
     * Made visible when a request starts and hidden by both the success and the error listener.
     */
    RelativeLayout loadingOverlay;
    
    // Twitter Objects
    JSONArray jsonTwitterFeed;
    /**
     * One list reused across refreshes: it is cleared and refilled, and the adapter built in
     * refreshTwitterFeed is given this same list.
     */
    ArrayList<TwitterPost> twitterPosts = new ArrayList<TwitterPost>();
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(Context context)
    {
        // The super call runs before the field is stored, as the lifecycle requires.
        super.onAttach(context);
        Log.i("INFO", "Inside TwitterFragment onAttach(Context)...");
        
        // Attach to the hosting context
        onAttachToContext(context);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context)
    {
        // Same steps as the Context overload, so platforms that call only this form still set the
        // field; storing the context twice leaves the same value.
        super.onAttach(context);
        Log.i("INFO", "Inside TwitterFragment onAttach(Activity)...");
        
        // Attach to the hosting context
        onAttachToContext(context);
    }
    
    /**
     * Attach the Twitter Fragment to the hosting context.
     * 
     * @param context Hosting context.
     */
    private void onAttachToContext(Context context)
    {
        // Only assignment point besides the reset in onDetach.
        this.context = context;
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside TwitterFragment onCreate...");
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside TwitterFragment onCreateView...");
        
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_twitter, container, false);
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside TwitterFragment onViewCreated...");
        // Every getJSONObject and getString below throws JSONException when a key is missing, and
        // the single catch at the end then skips all setup steps after the failing one, including
        // the feed request.
        try {
            // Display Background Image
            String backgroundImageUrl =
                AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // Picasso needs a target, so the image is loaded into this ImageView, which is never
            // added to the layout; only its drawable is later used as the container background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_twitter_container);
            // The load is asynchronous, so the callback can run after the rest of onViewCreated
            // has finished; onError only logs and leaves the container without a background.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    
                    // Check if Blurring is Required
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    } else {
                        // Blurring is done on a quarter-size copy to cut work and memory. The
                        // (int) casts truncate: a 1081 by 1921 bitmap becomes 270 by 480, and
                        // after blurring it is scaled by 4.0 back to 1080 by 1920.
                        try {
                            // Resize the Background Image
                            ImageView blurredBackgroundImage = backgroundImage;
                            Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                            
                            // Blur the Background Image
                            bitmap = AppManager.getInstance().blurImage(bitmap);
                            bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                            
                            blurredBackgroundImage.setImageBitmap(bitmap);
                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        } catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }
                }
                
                @Override
                public void onError()
                {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            
            // Set the Title
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_twitter_title);
            // The caller must pass MENU_ITEM_TITLE in the arguments; if getArguments() is null,
            // the resulting exception is not caught here.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
            
            // Set Back Button Listener
            ImageView backButton = (ImageView) view.findViewById(R.id.img_twitter_back_button);
            // The cast requires the host to be a TabsActivity. The press asks it to display the
            // fragment identified as "More", passing false and null for the last two parameters.
            backButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            
            // Display or Hide the Back Button
            int visibilityBackButton = View.GONE;
            // getBoolean returns false when the key is absent, so the button stays GONE unless a
            // caller sets INCLUDE_BACK_BUTTON to true.
            if (getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
                visibilityBackButton = View.VISIBLE;
            }
            backButton.setVisibility(visibilityBackButton);
            
            // Hide Error Message
            errorMessage = (TextView) view.findViewById(R.id.text_twitter_error_message);
            errorMessage.setVisibility(View.GONE);
            
            // Get Twitter Feed
            loadingOverlay = (RelativeLayout) view.findViewById(R.id.loading_overlay_twitter);
            // The username may carry a leading "@"; each use strips every "@" with replace, so
            // "@example" and "example" give the same URL.
            String sTwitterUsername = AppManager.getInstance().appContent.getJSONObject("twitter").getString("twitterUsername");
            getTwitterFeed(sTwitterUsername);
            
            // Set Follow Button Listener
            Button twitterFollowButton = (Button) view.findViewById(R.id.button_twitter_follow);
            twitterFollowButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String websiteUrl = "https://twitter.com/" + sTwitterUsername.replace("@", "");
                    Log.i("INFO", "Pressed FOLLOW US ON TWITTER... URL [" + websiteUrl + "]");
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                    websiteIntent.setData(Uri.parse(websiteUrl));
                    // Opens the profile URL in whatever activity handles ACTION_VIEW for it.
                    startActivity(websiteIntent);
                }
            });
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside TwitterFragment onDetach...");
        super.onDetach();
        
        // Detach the hosting context
        context = null;
    }
    
    /**
     * Get the most recent tweets from the given Twitter Username.
     * 
     * @param sTwitterUsername Twitter Username to get tweets from.
     */
    public void getTwitterFeed(String sTwitterUsername)
    {
        Log.i("INFO", "Get Twitter Feed");
        // Requires onViewCreated to have assigned loadingOverlay, otherwise this throws
        // NullPointerException.
        loadingOverlay.setVisibility(View.VISIBLE);
        // Removes every "@", so "@example" becomes "example" and the query string ends in
        // screenname=example.
        final String sTwitterUsernameFinal = sTwitterUsername.replace("@", "");
        
        // Invoke the Web Service to Get Twitter Feed from Web Server
        String webServiceUrl = "https://www.app-backend.example/ws/mobile/gettwitterfeed.php" + "?screenname=" + sTwitterUsernameFinal;
        // On success the whole array is kept in jsonTwitterFeed so refreshTwitterFeed can rebuild
        // the list from it; the overlay is hidden before the list is rebuilt.
        Response.Listener<JSONArray> responseListener = new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray jsonResponse)
            {
                Log.i("INFO", "Web Service Response (Get Twitter Feed) = [" + jsonResponse.toString() + "]");
                jsonTwitterFeed = jsonResponse;
                loadingOverlay.setVisibility(View.GONE);
                refreshTwitterFeed();
            }
        };
        // Covers network failures and bodies that Volley cannot parse as a JSON array, since
        // JsonArrayRequest requires a top-level array.
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Get Twitter Feed)... Error Message [" + error.getMessage() + "]");
                loadingOverlay.setVisibility(View.GONE);
                displayTwitterFeedErrorMessage("Error Retrieving\nTwitter Feed");
            }
        };
        JsonArrayRequest httpRequest = new JsonArrayRequest(Request.Method.GET, webServiceUrl, null, responseListener, errorListener);
        // Without caching, each call reaches the server instead of being answered from Volley's
        // response cache.
        httpRequest.setShouldCache(false);
        // Uses the request queue shared through AppManager; the listeners fire later, so this
        // method returns before any data arrives.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }
    
    /**
     * Refresh and display the Twitter Feed.
     */
    public void refreshTwitterFeed()
    {
        Log.i("INFO", "Refresh Twitter Feed");
        // A JSONException anywhere in the loop aborts the whole refresh and shows the error text;
        // posts added before the failing entry stay in twitterPosts but are not bound.
        try {
            // Reload the Twitter Feed
            twitterPosts.clear();
            // Reads jsonTwitterFeed, so this must only run after a successful response has set it.
            for (int twitterPostIndex = 0; twitterPostIndex < jsonTwitterFeed.length(); twitterPostIndex++) {
                // Add the Tweet to the Twitter Feed
                JSONObject jsonTwitterPost = jsonTwitterFeed.getJSONObject(twitterPostIndex);
                // The user fields use get calls and throw when absent, while text and created_at
                // use optString and become empty strings, so a tweet with no text still produces a
                // row.
                String authorIconImageUrl = jsonTwitterPost.getJSONObject("user").getString("profile_image_url_https");
                String authorName = jsonTwitterPost.getJSONObject("user").getString("name");
                String screenName = jsonTwitterPost.getJSONObject("user").getString("screen_name");
                String postMessage = jsonTwitterPost.optString("text");
                String createdDate = jsonTwitterPost.optString("created_at");
                twitterPosts.add(new TwitterPost(authorIconImageUrl, authorName, screenName, postMessage, createdDate));
            }
            
            // Display the Twitter Feed
            if (getView() == null || context == null) {
                return;
            }
            ListView listView = (ListView) getView().findViewById(R.id.listview_twitter);
            // A new adapter is built on each refresh over the same twitterPosts list, with rows
            // inflated from list_row_twitter_post.
            TwitterPostArrayAdapter twitterPostArrayAdapter = new TwitterPostArrayAdapter(context, R.layout.list_row_twitter_post, twitterPosts);
            listView.setAdapter(twitterPostArrayAdapter);
            
            // An empty array still installs an empty adapter, then shows this message over it.
            if (twitterPosts.isEmpty()) { // No Tweets Available
                displayTwitterFeedErrorMessage("No Tweets Available");
            }
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
            displayTwitterFeedErrorMessage("Error Retrieving\nTwitter Feed");
        }
    }
    
    /**
     * Display an error message in the Twitter Feed.
     * 
     * @param errorMessage Error message to display.
     */
    public void displayTwitterFeedErrorMessage(String errorMessage)
    {
        Log.i("INFO", "Display Twitter Feed Error Message [" + errorMessage + "]");
        // The this. qualifier picks the TextView field, since the parameter has the same name.
        this.errorMessage.setText(errorMessage);
        this.errorMessage.setVisibility(View.VISIBLE);
    }
    
    /**
     * Twitter Post object.
     */
    public class TwitterPost
    {
        // Tweet Attributes
        private String authorIconImageUrl;
        private String authorName;
        private String screenName;
        private String postMessage;
        private String createdDate;
        
        /**
         * Create a Tweet object.
         * 
         * @param authorIconImageUrl Tweet author icon image URL.
         * @param authorName Tweet author name.
         * @param screenName Tweet author screen name.
         * @param postMessage Tweet post message.
         * @param createdDate Tweet created date.
         */
        public TwitterPost(String authorIconImageUrl, String authorName, String screenName, String postMessage, String createdDate)
        {
            // Values are stored exactly as refreshTwitterFeed extracted them: the screen name
            // without "@" and the creation time as the raw created_at string.
            this.authorIconImageUrl = authorIconImageUrl;
            this.authorName = authorName;
            this.screenName = screenName;
            this.postMessage = postMessage;
            this.createdDate = createdDate;
        }
        
        /**
         * @return the authorIconImageUrl
         */
        public String getAuthorIconImageUrl()
        {
            return authorIconImageUrl;
        }
        
        /**
         * @return the authorName
         */
        public String getAuthorName()
        {
            return authorName;
        }
        
        /**
         * @return the screenName
         */
        public String getScreenName()
        {
            return screenName;
        }
        
        /**
         * @return the postMessage
         */
        public String getPostMessage()
        {
            return postMessage;
        }
        
        /**
         * @return the createdDate
         */
        public String getCreatedDate()
        {
            return createdDate;
        }
    }
    
    /**
     * Array Adapter for adding Tweet objects to the ListView.
     */
    public class TwitterPostArrayAdapter
        extends ArrayAdapter<TwitterPost>
    {
        /**
         * Separate from the fragment's context field, so rows can still be inflated after the
         * fragment's field is cleared on detach.
         */
        private final Context context;
        private final int resourceId;
        /**
         * Kept so getView can index posts by position; this is the list refreshTwitterFeed passes
         * in.
         */
        private final List<TwitterPost> values;
        
        /**
         * @param context Context used to inflate the rows.
         * @param resourceId Layout resource of a row.
         * @param values Tweets to display.
         */
        public TwitterPostArrayAdapter(Context context, int resourceId, List<TwitterPost> values)
        {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }
        
        /*
         * (non-Javadoc)
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Each call inflates a new row from resourceId and fills every view in it from the
            // TwitterPost at the given position.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);
            
            TwitterPost twitterPost = values.get(position);
            String sAuthorIconImageUrl = twitterPost.getAuthorIconImageUrl();
            String sAuthorName = twitterPost.getAuthorName();
            String sScreenName = twitterPost.getScreenName();
            String sPostMessage = twitterPost.getPostMessage();
            final String sCreatedDate = twitterPost.getCreatedDate();
            Log.i("INFO",
                "Created Twitter Post Row... Author Icon URL [" + sAuthorIconImageUrl + "], Author Name [" + sAuthorName + "], Screen Name [" + sScreenName +
                    "], Message [" + sPostMessage + "], Created [" + sCreatedDate + "]");
            
            // Display Author Icon
            ImageView authorIcon = (ImageView) rowView.findViewById(R.id.img_twitter_author_icon);
            // A 2 dp corner radius with oval(false) gives a square icon with slightly rounded
            // corners.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(2.0f).oval(false).build();
            Picasso.with(getContext()).load(sAuthorIconImageUrl).transform(transformation).into(authorIcon);
            
            // Display Author Name
            TextView authorName = (TextView) rowView.findViewById(R.id.text_twitter_author_name);
            authorName.setText(sAuthorName);
            
            // Display Tweeter Screen Name
            TextView screenName = (TextView) rowView.findViewById(R.id.text_twitter_screen_name);
            // The JSON screen_name has no "@", so it is added here for display only; the link
            // below uses the bare name.
            screenName.setText("@" + sScreenName);
            
            // Extract URL Links in the Tweet Post Message
            String sTweetLink = "https://twitter.com/" + sScreenName;
            ArrayList<String> links = new ArrayList<String>();
            // Patterns.WEB_URL also matches text without a scheme, such as "b.com/x", which is why
            // the tap handler below guards startActivity.
            Matcher urlMatcher = Patterns.WEB_URL.matcher(sPostMessage);
            while (urlMatcher.find()) {
                String url = urlMatcher.group();
                links.add(url);
            }
            if (!links.isEmpty()) { // URL Links are Found in the Tweet Post Message
                sTweetLink = links.get(links.size() - 1);
            }
            final String tweetLink = sTweetLink;
            
            // Style Any Links in the Tweet Post Message
            Spannable spannableMessage = new SpannableString(sPostMessage);
            if (!links.isEmpty()) { // URL Links are Found in the Tweet Post Message
                // Only the chosen last link is colored. The span runs from the first occurrence of
                // that text to its end; for "see b.com/x", indexOf gives 4 and the span covers 4
                // to 11.
                spannableMessage.setSpan(new ForegroundColorSpan(Color.rgb(56, 126, 245)), (sPostMessage.indexOf(sTweetLink)),
                    (sPostMessage.indexOf(sTweetLink) + sTweetLink.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            
            // Display Tweet Post Message
            TextView postMessage = (TextView) rowView.findViewById(R.id.text_twitter_post_message);
            postMessage.setText(spannableMessage, TextView.BufferType.SPANNABLE);
            // The listener is on the whole message view, so a tap anywhere on the text, not only
            // on the colored link, opens tweetLink.
            postMessage.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Log.i("INFO", "Tapped on Tweet");
                    Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                    websiteIntent.setData(Uri.parse(tweetLink));
                    // A link found without a scheme, such as "example.com", has no app to open it.
                    try {
                        startActivity(websiteIntent);
                    } catch (ActivityNotFoundException exception) {
                        Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                    }
                }
            });
            
            // Display Tweet Date
            TextView createdDate = (TextView) rowView.findViewById(R.id.text_twitter_created_date);
            // The raw created_at string goes to AppManager for formatting; when the field was
            // missing, it receives an empty string.
            String sTwitterDisplayDate = AppManager.getInstance().getTwitterDisplayDate(sCreatedDate);
            createdDate.setText(sTwitterDisplayDate);
            
            return rowView;
        }
    }
}
