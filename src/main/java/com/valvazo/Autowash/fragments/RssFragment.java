/*
 * Fetches an RSS feed from a web service and shows it as a tappable list over a background image
 * that is blurred by default. onViewCreated loads the background through Picasso, sets the toolbar
 * title and back button from the fragment arguments, then calls getRssFeed. getRssFeed queues a
 * Volley request keyed by the saved location id and stores the response in jsonRssFeed.
 * refreshRssFeed runs only while the view and context still exist; it copies each feed entry into
 * rssItems and binds them through RssItemArrayAdapter. A request error, a malformed response or an
 * empty feed all end in displayRssFeedErrorMessage, which needs the views that onViewCreated looks
 * up first.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RssFragment
    extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; the response listener checks it so
     * a reply that arrives after detach does not try to build a list.
     */
    Context context;

    FrameLayout frameLayout;

    TextView errorMessage;
    RelativeLayout loadingOverlay;

    /**
     * Latest web service reply; refreshRssFeed reads it, so it must be assigned before that call.
     */
    JSONObject jsonRssFeed;

    /**
     * One list reused for every refresh: it is cleared and refilled, and each new adapter wraps
     * this same instance.
     */
    ArrayList<RssItem> rssItems = new ArrayList<RssItem>( );

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        Log.i( "INFO", "Inside RssFragment onAttach(Context)..." );
        onAttachToContext( context );
    }

    /**
     * Older platform versions call only this overload, newer ones call the Context overload; both
     * funnel into onAttachToContext, so context is set whichever path runs.
     */
    @SuppressWarnings( "deprecation" )
    @Override
    public void onAttach( Activity context ) {
        super.onAttach( context );
        Log.i( "INFO", "Inside RssFragment onAttach(Activity)..." );
        onAttachToContext( context );
    }

    private void onAttachToContext( Context context ) {
        this.context = context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Log.i( "INFO", "Inside RssFragment onCreate..." );
    }

    @Override
    public View onCreateView( LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState ) {
        Log.i( "INFO", "Inside RssFragment onCreateView..." );
        return layoutInflater.inflate( R.layout.fragment_rss, container, false );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        Log.i( "INFO", "Inside RssFragment onViewCreated..." );

        try {

            // getJSONObject and getString throw JSONException when "styles" or the key is absent,
            // which jumps to the catch and skips the rest of setup, including the feed request.
            final String backgroundImageUrl = AppManager.getInstance( ).appContent.getJSONObject( "styles" ).getString( "viewBackgroundImageUrl" );
            // This ImageView is never added to the layout; it only serves as Picasso's target so
            // its drawable can become the frame background.
            final ImageView backgroundImage = new ImageView( view.getContext( ) );

            frameLayout = (FrameLayout)view.findViewById( R.id.fragment_rss_container );
            Picasso.with( view.getContext( ) ).load( backgroundImageUrl ).into( backgroundImage, new Callback( ) {
                @Override
                public void onSuccess( ) {
                    Log.i( "INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]" );
                    // optString yields an empty string when the key is missing, so blurring is the
                    // default: an empty value or "Y" blurs, and any other value uses the image as
                    // is.
                    String sViewBackgroundImageBlur = AppManager.getInstance( ).appContent.optJSONObject( "styles" ).optString( "viewBackgroundImageBlur" );
                    if( ( sViewBackgroundImageBlur.isEmpty( ) ) || ( ( !sViewBackgroundImageBlur.isEmpty( ) ) && ( sViewBackgroundImageBlur.equals( "Y" ) ) ) ) {
                        try {
                            ImageView blurredBackgroundImage = backgroundImage;
                            // The cast relies on Picasso having placed a BitmapDrawable in the
                            // target view.
                            Bitmap bitmap = ( (BitmapDrawable)blurredBackgroundImage.getDrawable( ) ).getBitmap( );

                            // blur a quarter-size copy, then scale it back up
                            bitmap = Bitmap.createScaledBitmap( bitmap, (int)( bitmap.getWidth( ) * 0.25 ), (int)( bitmap.getHeight( ) * 0.25 ), false );
                            // Blurring the reduced copy costs a sixteenth of the pixels. For
                            // example, 1080x1920 becomes 270x480, is blurred, and then returns to
                            // 1080x1920.
                            bitmap = AppManager.getInstance( ).blurImage( bitmap );
                            // The int casts truncate, so odd sizes can shrink slightly: a width of
                            // 1001 becomes 250 and then 1000. The background drawable is stretched
                            // to the frame anyway.
                            bitmap = Bitmap.createScaledBitmap( bitmap, (int)( bitmap.getWidth( ) * 4.0 ), (int)( bitmap.getHeight( ) * 4.0 ), false );

                            blurredBackgroundImage.setImageBitmap( bitmap );
                            frameLayout.setBackground( blurredBackgroundImage.getDrawable( ) );
                        }
                        catch (OutOfMemoryError e) {
                            Log.e( "ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage( ) + "]" );
                            frameLayout.setBackground( backgroundImage.getDrawable( ) );
                        }
                    }
                    else {
                        frameLayout.setBackground( backgroundImage.getDrawable( ) );
                    }
                }

                @Override
                public void onError( ) {
                    // On failure the frame keeps whatever background the layout gives it; the feed
                    // request goes ahead regardless.
                    Log.i( "INFO", "Failed to Load Background Image with Picasso..." );
                }
            } );

            TextView toolbarTitle = (TextView)view.findViewById( R.id.top_toolbar_rss_title );
            // The title comes from the arguments the host supplies when it creates this fragment.
            toolbarTitle.setText( getArguments( ).getString( "MENU_ITEM_TITLE" ) );

            final ImageView backButton = (ImageView)view.findViewById( R.id.img_rss_back_button );
            backButton.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View view ) {
                    Log.i( "INFO", "Pressed BACK" );
                    // After the click sound, the host is asked to show the More screen; the cast
                    // requires the hosting activity to be a TabsActivity.
                    view.playSoundEffect( SoundEffectConstants.CLICK );
                    ( (TabsActivity)getActivity( ) ).displayFragment( "More", "More", false, null );
                }
            } );

            // Bundle.getBoolean returns false for a missing key, so the back button stays hidden
            // unless the caller asks for it.
            int visibilityBackButton = View.GONE;
            if( getArguments( ).getBoolean( "INCLUDE_BACK_BUTTON" ) )
                visibilityBackButton = View.VISIBLE;
            backButton.setVisibility( visibilityBackButton );

            errorMessage = (TextView)view.findViewById( R.id.text_rss_error_message );
            // Hidden until a request error, a parse error or an empty feed makes it visible.
            errorMessage.setVisibility( View.GONE );

            loadingOverlay = (RelativeLayout)view.findViewById( R.id.loading_overlay_rss );

            // Must come after loadingOverlay and errorMessage are found, because getRssFeed and
            // its listeners use them.
            getRssFeed( );
        }
        catch (JSONException e) {
            Log.e( "ERROR", "Exception Occurred... Message [" + e.getMessage( ) + "]" );
        }
    }

    @Override
    public void onDetach( ) {
        Log.i( "INFO", "Inside RssFragment onDetach..." );
        super.onDetach( );
        // With context null, a response arriving later skips refreshRssFeed.
        this.context = null;
    }

    public void getRssFeed( ) {
        Log.i( "INFO", "Get RSS Feed" );

        // Stays visible until one of the two listeners hides it.
        loadingOverlay.setVisibility( View.VISIBLE );

        SharedPreferences sharedPreferences = AppManager.getInstance( ).getSharedPreferences( "com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE );
        // With no saved location the default is an empty string, so the URL ends in "locationid="
        // with no value.
        String locationId = sharedPreferences.getString( "com.valvazo.Autowash.KEY_LOCATION_ID", "" );
        String webServiceUrl = "https://www.mobile-backend.example/ws/mobile/getrssfeed.php?appid=YOUR_APP_ID&locationid=" + locationId;
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>( ) {
            @Override
            public void onResponse( JSONObject response ) {
                Log.i( "INFO", "Web Service Response (Get RSS Feed) = [" + response.toString( ) + "]" );

                jsonRssFeed = response;

                loadingOverlay.setVisibility( View.GONE );
                // The overlay is hidden first; the list is rebuilt only if the fragment still has
                // a view and is attached, since refreshRssFeed uses both.
                if( ( getView( ) != null ) && ( context != null ) )
                    refreshRssFeed( );
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener( ) {
            @Override
            public void onErrorResponse( VolleyError error ) {
                Log.i( "INFO", "Error in Web Service Response (Get RSS Feed)... Error Message [" + error.getMessage( ) + "]" );
                // Hides the overlay and shows the same message as a parse failure.
                loadingOverlay.setVisibility( View.GONE );
                displayRssFeedErrorMessage( "Error Retrieving\nRSS Feed" );
            }
        };

        // A null request body makes this Volley constructor send a GET.
        JsonObjectRequest httpRequest = new JsonObjectRequest( webServiceUrl, null, responseListener, errorListener );
        // Skipping Volley's cache makes every call fetch fresh feed data over the network.
        httpRequest.setShouldCache( false );

        AppManager.getInstance( ).httpRequestQueue.add( httpRequest );
        Log.i( "INFO", "Invoked Web Service at URL [" + webServiceUrl + "]" );
    }

    public void refreshRssFeed( ) {
        Log.i( "INFO", "Refresh RSS Feed" );

        try {

            // Clearing first keeps repeated refreshes from duplicating rows.
            rssItems.clear( );

            // A missing "rssFeed" array throws JSONException and leads to the error message in the
            // catch.
            JSONArray rssFeedItems = jsonRssFeed.getJSONArray( "rssFeed" );
            for( int rssItemIndex = 0; rssItemIndex < rssFeedItems.length( ); rssItemIndex++ ) {

                JSONObject jsonRssItem = rssFeedItems.getJSONObject( rssItemIndex );

                // optString turns absent fields into empty strings, so an incomplete entry still
                // becomes a row rather than failing the whole feed.
                String sTitle = jsonRssItem.optString( "title" );
                String sDate = jsonRssItem.optString( "date" );
                String sLinkUrl = jsonRssItem.optString( "link" );
                String sDescription = jsonRssItem.optString( "description" );

                rssItems.add( new RssItem( sTitle, sDate, sLinkUrl, sDescription ) );
            }

            ListView listView = (ListView)getView( ).findViewById( R.id.listview_rss );
            // A new adapter is built on each refresh, wrapping the shared rssItems list.
            RssItemArrayAdapter rssItemArrayAdapter = new RssItemArrayAdapter( context, R.layout.list_row_rss_item, rssItems );
            listView.setAdapter( rssItemArrayAdapter );

            // The empty adapter is still set, so old rows disappear before the message is shown.
            if( rssItems.isEmpty( ) )
                displayRssFeedErrorMessage( "No RSS Items Available" );
        }
        catch (JSONException e) {
            Log.e( "ERROR", "Exception Occurred... Message [" + e.getMessage( ) + "]" );
            displayRssFeedErrorMessage( "Error Retrieving\nRSS Feed" );
        }
    }

    public void displayRssFeedErrorMessage( String errorMessage ) {
        Log.i( "INFO", "Display RSS Feed Error Message [" + errorMessage + "]" );
        // The parameter shadows the field, so "this." is needed to reach the TextView.
        this.errorMessage.setText( errorMessage );
        this.errorMessage.setVisibility( View.VISIBLE );
    }

    /**
     * Immutable holder for one feed entry, filled by refreshRssFeed and read by the adapter to
     * fill a row.
     */
    public class RssItem {

        private String title;
        private String date;
        private String linkUrl;
        private String description;

        public RssItem( String title, String date, String linkUrl, String description ) {
            this.title = title;
            this.date = date;
            this.linkUrl = linkUrl;
            this.description = description;
        }

        public String getTitle( ) {
            return title;
        }

        public String getDate( ) {
            return date;
        }

        public String getLinkUrl( ) {
            return linkUrl;
        }

        public String getDescription( ) {
            return description;
        }
    }

    /**
     * Turns each RssItem into a row showing title, date and description; tapping the title opens
     * the item's link in another app.
     */
    public class RssItemArrayAdapter
        extends ArrayAdapter<RssItem> {

        private final Context context;
        private final int resourceId;
        private final List<RssItem> values;

        public RssItemArrayAdapter( Context context, int resourceId, List<RssItem> values ) {
            super( context, resourceId, values );
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // A new row is inflated on every call; convertView is not reused, so each visible row
            // costs a full inflate.
            View rowView = layoutInflater.inflate( resourceId, parent, false );

            RssItem rssItem = values.get( position );

            final String sTitle = rssItem.getTitle( );
            final String sDate = rssItem.getDate( );
            final String sLinkUrl = rssItem.getLinkUrl( );
            String sDescription = rssItem.getDescription( );

            Log.i( "INFO", "Created RSS Item Row... Title [" + sTitle + "], Date [" + sDate + "], Link URL [" + sLinkUrl + "], Description [" + sDescription + "]" );

            TextView rssTitle = (TextView)rowView.findViewById( R.id.text_rss_item_title );
            rssTitle.setText( sTitle );
            // Only the title view responds to taps, not the whole row.
            rssTitle.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View view ) {
                    Log.i( "INFO", "Tapped on RSS Item" );
                    Intent websiteIntent = new Intent( Intent.ACTION_VIEW );
                    // The link is parsed exactly as received from the feed.
                    websiteIntent.setData( Uri.parse( sLinkUrl ) );
                    try {
                        // This is the enclosing fragment's startActivity, reachable because the
                        // adapter is an inner class.
                        startActivity( websiteIntent );
                    }
                    catch (ActivityNotFoundException e) {
                        Log.e( "ERROR", "Exception Occurred... Message [" + e.getMessage( ) + "]" );
                    }
                }
            } );

            TextView rssDate = (TextView)rowView.findViewById( R.id.text_rss_item_date );
            rssDate.setText( sDate );

            TextView rssDescription = (TextView)rowView.findViewById( R.id.text_rss_item_description );
            rssDescription.setText( sDescription );

            return rowView;
        }
    }
}
