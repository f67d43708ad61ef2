/*
 * Shows the app's push-notification history as a list, with a background image from the app
 * content's styles, loaded by Picasso and blurred by default. onViewCreated builds one MessageItem
 * per history entry into messagesList, which the adapter draws and the row click listener reads by
 * position. Entries with an index below a count stored in shared preferences are marked viewed;
 * that count is then overwritten with the current history length. A tapped row that holds a web
 * link opens it through an ACTION_VIEW intent, and the back button asks the host TabsActivity to
 * show the "More" screen.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends Fragment {

    /**
     * Set by onAttachToContext and cleared in onDetach; onViewCreated runs between the two, so it
     * is non-null when the adapter is built.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Shared by the list-building loop, the adapter and the click listener, so adapter positions
     * index straight into it.
     */
    ArrayList<MessageItem> messagesList = new ArrayList<MessagesFragment.MessageItem>();

    /**
     * Both onAttach overloads route to onAttachToContext, so the context field is set whichever
     * one the platform invokes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MessagesFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MessagesFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MessagesFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MessagesFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MessagesFragment onViewCreated...");
        try {
            // getJSONObject throws JSONException when "styles" is absent; the catch at the end
            // then skips all remaining setup, including the title and the list. A missing URL key
            // gives null.
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);

            // Never added to the layout; it only serves as Picasso's target so its drawable can
            // become the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_messages_container);

            // Loading is asynchronous, so the callback runs after the rest of onViewCreated has
            // finished.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {

                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                    // optString returns "" for a missing key, so blurring is the default; only a
                    // value other than "" or "Y", such as "N", skips it.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    //Blur the background image if required...
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Alias of the same ImageView, not a copy, so the blurred bitmap
                            // replaces the loaded one in that view.
                            ImageView blurredBackgroundImage = backgroundImage;
                            // The cast relies on Picasso having left a BitmapDrawable in the view.
                            Bitmap imageBitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                            // Blurring at quarter size is cheaper, and the blur spreads further
                            // once scaled back up. Integer truncation can shrink the result: a
                            // width of 1081 becomes 270, and 270 times 4 gives 1080.
                            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, (int) (imageBitmap.getWidth() * 0.25), (int) (imageBitmap.getHeight() * 0.25), false);
                            imageBitmap = AppManager.getInstance().blurImage(imageBitmap);
                            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, imageBitmap.getWidth() * 4, imageBitmap.getHeight() * 4, false);
                            blurredBackgroundImage.setImageBitmap(imageBitmap);
                            frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                        }
                        catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    } else {
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }

                }

                @Override
                public void onError() {
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }

            });

            //Get the title from the fragment arguments and set to the view...
            TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_messages_title);
            // getArguments must be non-null here; a NullPointerException is not caught by the
            // JSONException handler.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

            //Show or hide the back button based on the fragment arguments...
            final ImageView backButton = (ImageView) view.findViewById(R.id.img_messages_back_button);
            backButton.setOnClickListener(new ImageView.OnClickListener() {
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    // The cast requires the hosting activity to be a TabsActivity.
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // getBoolean defaults to false, so the back button stays hidden unless the argument is
            // set to true.
            int visibilityBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true ? View.VISIBLE : View.GONE;
            backButton.setVisibility(visibilityBackButton);

            ListView listView = (ListView) view.findViewById(R.id.listview_messages);

            // Cleared so that recreating the view does not append the history a second time.
            messagesList.clear();

            //Get the app name (used as the sender of the push notification message)...
            String appName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");

            //Then, read the push notification history array...
            JSONArray jsonMessages = AppManager.getInstance().pushNotificationHistory;

            // Holds how many history entries existed the last time this list was built.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // Defaults to 0, so on first display every entry is shown as unviewed.
            int pushMessageViewedCount = sharedPreferences.getInt("com.valvazo.Autowash.KEY_PUSH_NOTIFICATION_MESSAGE_VIEW_COUNT", 0);

            // A null history is treated as empty, so the loop body does not run.
            int messageCount = 0;
            if (jsonMessages != null) {
                messageCount = jsonMessages.length();
            }
            for (int messageIndex = 0; messageIndex < messageCount; messageIndex++) {

                JSONObject jsonMessage = jsonMessages.optJSONObject(messageIndex);

                // optString returns "" for a missing key, so the matcher below always gets a
                // non-null string.
                String pushNotificationMessage = jsonMessage.optString("message");

                // Kept as text; the adapter later parses it as epoch milliseconds with
                // Long.valueOf.
                String transmitDateTime = jsonMessage.optString("transmitDateTimeUTC");

                String webAddressLink = null;
                final Pattern urlPattern = Patterns.WEB_URL;
                final Matcher matcher = urlPattern.matcher(pushNotificationMessage);
                // Only the first match is kept. Patterns.WEB_URL also matches bare domains that
                // have no scheme.
                if (matcher.find()) {
                    webAddressLink = matcher.group();
                }

                // Viewed state depends on position alone, so new entries are expected after the
                // old ones. With a stored count of 3 and 5 entries, indices 0 to 2 are viewed and
                // 3 and 4 are new.
                boolean isViewed = (messageIndex < pushMessageViewedCount);

                messagesList.add(new MessageItem(appName, pushNotificationMessage, transmitDateTime, webAddressLink, isViewed));
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Writing the current length means every entry counts as viewed once this view is
            // built. commit writes synchronously.
            editor.putInt("com.valvazo.Autowash.KEY_PUSH_NOTIFICATION_MESSAGE_VIEW_COUNT", messageCount);
            editor.commit();

            // The adapter receives the same list object, so later reads by position match the
            // rows.
            MessageItemArrayAdapter messageItemArrayAdapter = new MessageItemArrayAdapter(context, R.layout.list_row_message_item, messagesList);
            listView.setAdapter(messageItemArrayAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                    Log.i("INFO", "Selected Item [" + Integer.toString(position) + "], Web Link [" +
                            messagesList.get(position).getWebAddressLink() + "]");

                    String sWebAddressLink = messagesList.get(position).getWebAddressLink();
                    if (sWebAddressLink != null) {
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                        Uri websiteUri = Uri.parse(sWebAddressLink);
                        if (websiteUri.getScheme() == null) {
                            websiteUri = Uri.parse("http://" + sWebAddressLink);
                        }
                        websiteIntent.setData(websiteUri);
                        // startActivity throws ActivityNotFoundException if no app can handle the
                        // intent, and nothing here catches it.
                        startActivity(websiteIntent);
                    }
                }
            });

            // Show the empty-list message when there is no push notification history...
            TextView errorMessage = (TextView) view.findViewById(R.id.text_push_notification_error_message);

            int errorMessageVisibility = View.GONE;
            // Tests the same array the loop read, so the text appears only when no rows were
            // added.
            if (jsonMessages == null || jsonMessages.length() <= 0) {
                errorMessageVisibility = View.VISIBLE;
            }
            errorMessage.setText("No Messages Yet");
            errorMessage.setVisibility(errorMessageVisibility);

        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MessagesFragment onDetach...");
        super.onDetach();
        // Dropping the reference means a later onViewCreated depends on a fresh onAttach.
        context = null;
    }

    /**
     * Inner, non-static class that draws one row per MessageItem from the list it is given.
     */
    public class MessageItemArrayAdapter extends ArrayAdapter<MessageItem> {

        private final Context context;
        private final int resourceId;
        private final List<MessageItem> values;

        public MessageItemArrayAdapter(Context context, int resourceId, List<MessageItem> values) {

            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;

        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            // First, get the message item...
            // ================
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(resourceId, parent, false);

            MessageItem messageItem = values.get(position);

            // 1) Message Viewed Flag
            // ----------------------
            ImageView viewedIndicatorIcon = (ImageView) rowView.findViewById(R.id.img_message_viewed_indicator);

            // Viewed items get a grey outline circle and unviewed ones a solid green circle,
            // tinted through setColorFilter.
            String viewedIndicatorImageName = (messageItem.getViewed() ? "circle_outline" : "circle_solid");

            // getIdentifier returns 0 if no drawable of that name exists in the package.
            int imageResourceId = context.getResources().getIdentifier(viewedIndicatorImageName, "drawable", context.getPackageName());
            int viewedIndicatorColor = (messageItem.getViewed() ? Color.rgb(150, 150, 150) : Color.rgb(0, 170, 0));
            viewedIndicatorIcon.setImageResource(imageResourceId);
            viewedIndicatorIcon.setColorFilter(viewedIndicatorColor);

            // 2) Sender Name
            // --------------
            TextView senderName = (TextView) rowView.findViewById(R.id.text_message_sender_name);
            senderName.setText(messageItem.getSenderName());

            // 3) Push Notification Message
            // ----------------------------
            String sPushNotificationMessage = messageItem.getPushNotificationMessage();
            String sWebAddressLink = messageItem.getWebAddressLink();

            Spannable spannableMessage = new SpannableString(sPushNotificationMessage);

            if (sWebAddressLink != null) {
                // The link came from a match on this same message, so indexOf is at least 0 and
                // the span colours its first occurrence. For example, an 11-character link at
                // index 6 spans 6 to 17.
                spannableMessage.setSpan(new ForegroundColorSpan(Color.rgb(56, 126, 245)),
                        sPushNotificationMessage.indexOf(sWebAddressLink),
                        sPushNotificationMessage.indexOf(sWebAddressLink) + sWebAddressLink.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView pushMessage = (TextView) rowView.findViewById(R.id.text_push_message);
            pushMessage.setText(spannableMessage);

            // 4) Transmit Date
            // ----------------
            TextView transmitDate = (TextView) rowView.findViewById(R.id.text_message_transmit_date);

            // Formats with the device's default time zone and locale, so the day shown is the
            // local day of the timestamp.
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy");
            // An empty or non-numeric timestamp makes Long.valueOf throw NumberFormatException,
            // which getView does not catch.
            String sTransmitDateTime = format.format(new Date(Long.valueOf(messageItem.getTransmitDateTime())));
            transmitDate.setText(sTransmitDateTime);

            // Finally, return the row view to the object that called it...
            // ================
            return rowView;

        }

    }

    /**
     * Immutable holder for one row's data; values are set once in the constructor and only read
     * back through getters.
     */
    public class MessageItem {

        private String senderName;
        private String pushNotificationMessage;
        private String transmitDateTime;
        private String webAddressLink;
        private boolean viewed;

        public MessageItem(String senderName, String pushNotificationMessage, String transmitDateTime,
                           String webAddressLink, boolean viewed){

            this.senderName = senderName;
            this.pushNotificationMessage = pushNotificationMessage;
            this.transmitDateTime = transmitDateTime;
            this.webAddressLink = webAddressLink;
            this.viewed = viewed;

        }

        public String getSenderName() {
            return this.senderName;
        }

        public String getPushNotificationMessage() {
            return this.pushNotificationMessage;
        }

        public String getTransmitDateTime() {
            return this.transmitDateTime;
        }

        public String getWebAddressLink() {
            return this.webAddressLink;
        }

        public boolean getViewed() {
            return this.viewed;
        }

    }

}
