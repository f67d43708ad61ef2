/*
 * Shows a list of member deals read from the shared app content held by AppManager. onViewCreated
 * loads a background image with Picasso and may blur it, sets the toolbar title and back button
 * from the fragment arguments, then copies each entry of the "memberdeals" JSON array into a
 * DealItem and hands the list to DealArrayAdapter. For each row, the adapter treats "null" text as
 * absent, hides empty parts, wires the action button by the deal's action method, formats the
 * validity dates and squares the image after the first layout pass. The context stored on attach
 * is what the adapter is built with, and it is cleared again on detach.
 */
package com.valvazo.Autowash.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberDealsFragment extends Fragment {
    /**
     * Set by both onAttach overloads and nulled in onDetach. onViewCreated builds the adapter with
     * it, so it relies on attach having already run.
     */
    Context context;
    /**
     * Rebuilt from the JSON on every onViewCreated. The adapter is given this same list object.
     */
    ArrayList<DealItem> deals = new ArrayList<DealItem>();
    /**
     * Assigned before the Picasso load starts, because the load callback sets this container's
     * background when it completes later.
     */
    FrameLayout frameLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside MemberDealsFragment onAttach(Context)...");
        // On newer platforms the base onAttach(Context) also calls the Activity overload, so the
        // same context may be stored twice, which changes nothing.
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("INFO", "Inside MemberDealsFragment onAttach(Activity)...");
        onAttachToContext(activity);
    }

    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside MemberDealsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MemberDealsFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_member_deals, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside MemberDealsFragment onViewCreated...");
        try {
            /** Handle the Background Image */
            /** Retrieve the background styles values from the app content */
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            // This ImageView is never added to the layout. It only serves as a Picasso target, so
            // its drawable can be copied onto the container's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_member_deals_container);
            /** Load the Background Image into the UI component by using Picasso */
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                    // Blurring runs when the key is missing or empty, or when it is exactly "Y".
                    // Any other value, such as "N" or "y", skips the blur.
                    if ((sViewBackgroundImageBlur.isEmpty()) || ((!sViewBackgroundImageBlur.isEmpty()) && (sViewBackgroundImageBlur.equals("Y")))) {
                        /** Apply the Blur Effect to the Background Image */
                        try {
                            Bitmap image = ((BitmapDrawable)backgroundImage.getDrawable()).getBitmap();
                            // The image is blurred at a quarter of its size and then scaled back
                            // up, which costs less than blurring it full size. Truncation can
                            // shrink it: a 1081 px wide bitmap becomes 270 px, then 1080 px after
                            // the scale back up.
                            int width = (int) (image.getWidth() * 0.25);
                            int height = (int) (image.getHeight() * 0.25);
                            image = Bitmap.createScaledBitmap(image, width, height, false);
                            image = AppManager.getInstance().blurImage(image);
                            width = (int)(image.getWidth() * 4.0);
                            height = (int)(image.getHeight()  * 4.0);
                            image = Bitmap.createScaledBitmap(image, width, height, false);
                            backgroundImage.setImageBitmap(image);
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } catch (OutOfMemoryError exception) {
                            Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                            // An OutOfMemoryError raised before setImageBitmap leaves Picasso's
                            // original drawable in the view, so the unblurred image becomes the
                            // background.
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }else { /** No blurring effect needed */
                        frameLayout.setBackground(backgroundImage.getDrawable());
                    }
                }
                @Override
                public void onError() {
                    // On failure the container keeps whatever background the layout gives it.
                    Log.i("INFO", "Failed to Load Background Image with Picasso...");
                }
            });
            /** Get the top toolbar title TextView instance */
            TextView titleTextView = (TextView)view.findViewById(R.id.top_toolbar_member_deals_title);
            /** Update the titleTextView to display the menu item title. */
            titleTextView.setText(getArguments().getString("MENU_ITEM_TITLE"));
            /** Setup the back button logic */
            ImageView btnTopBack = (ImageView)view.findViewById(R.id.img_member_deals_back_button);
            btnTopBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Pressed BACK");
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                    /** Display the "More" tab via the Activity */
                    ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // getBoolean returns false when the key is absent, so the button is hidden unless the
            // caller asks for it.
            if (getArguments().getBoolean("INCLUDE_BACK_BUTTON") == true) {
                btnTopBack.setVisibility(View.VISIBLE);
            } else {
                btnTopBack.setVisibility(View.GONE);
            }
            ListView listViewData = (ListView) view.findViewById(R.id.listview_member_deals);
            /** Populate the deals from the JSON content */
            deals.clear();
            JSONObject jsonMemberDeal;
            // getJSONArray throws when the key is missing or is not an array. The catch below then
            // leaves the list without an adapter, while the background and title are already set.
            JSONArray jsonMemberDeals = AppManager.getInstance().appContent.getJSONArray("memberdeals");
            for (int dealIndex = 0; dealIndex < jsonMemberDeals.length(); dealIndex++) {
                jsonMemberDeal = jsonMemberDeals.getJSONObject(dealIndex);
                // optString returns "" for a missing key, so no field is ever null. Empty and
                // "null" text are sorted out later in getView.
                deals.add(new DealItem(jsonMemberDeal.optString("title"), jsonMemberDeal.optString("description"), jsonMemberDeal.optString("imageUrl"), jsonMemberDeal.optString("disclaimer"), jsonMemberDeal.optString("dealActionMethod"), jsonMemberDeal.optString("claimInstructions"), jsonMemberDeal.optString("phoneNumber"), jsonMemberDeal.optString("destinationUrl"), jsonMemberDeal.optString("startDateUTC"), jsonMemberDeal.optString("endDateUTC")));
            }
            /** Define an adapter to shove our data into the UI. */
            DealArrayAdapter dealArrayAdapter = new DealArrayAdapter(context, R.layout.list_row_deal_item, deals);
            /** Configure the list view to display the list of available deals. */
            listViewData.setAdapter(dealArrayAdapter);
        } catch (JSONException exception) {
            // Any JSON failure stops setup at the point it reached. For example, a missing
            // "styles" object stops everything before the title is set.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside MemberDealsFragment onDetach...");
        super.onDetach();
        // Adapters created earlier hold their own reference to the context and are unaffected.
        context = null;
    }

    /** Custom Array Adapter Class to Populate Deals Content */
    public class DealArrayAdapter extends ArrayAdapter<DealItem> {
        /**
         * Kept separately from the fragment's field, so this adapter can still inflate rows after
         * onDetach clears the outer reference.
         */
        private final Context context;
        private final List<DealItem> values;
        private final int resourceId;

        public DealArrayAdapter(Context context, int resourceId, List<DealItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater comes from the adapter's own context, so rows take that context's
            // theme.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);
            DealItem dealItem = values.get(position);
            String sDealTitle = dealItem.getTitle();
            String sDealActionMethod = dealItem.getDealActionMethod();
            final String sDealClaimInstructions;
            // On Android, org.json's optString returns the text "null" for a JSON null, so that
            // text is treated as absent. A missing key yields "", which is treated as absent only
            // for the image URL.
            if ((dealItem.getClaimInstructions() != null) && (!"null".equals(dealItem.getClaimInstructions()))) {
                sDealClaimInstructions = dealItem.getClaimInstructions();
            } else {
                sDealClaimInstructions = null;
            }
            final String sDealPhoneNumber;
            if ((dealItem.getPhoneNumber() != null) && (!"null".equals(dealItem.getPhoneNumber()))) {
                sDealPhoneNumber = dealItem.getPhoneNumber();
            } else {
                sDealPhoneNumber = null;
            }
            final String sDealDestinationUrl;
            if ((dealItem.getDestinationUrl() != null) && (!"null".equals(dealItem.getDestinationUrl()))) {
                sDealDestinationUrl = dealItem.getDestinationUrl();
            } else {
                sDealDestinationUrl = null;
            }
            String sDealImageUrl;
            // Only the image URL also rejects blank text: "  " becomes null and the image is
            // hidden. The other fields keep "" as non-null.
            if ((dealItem.getImageUrl() != null) && (!"null".equals(dealItem.getImageUrl())) && (!dealItem.getImageUrl().trim().isEmpty())) {
                sDealImageUrl = dealItem.getImageUrl();
            } else {
                sDealImageUrl = null;
            }
            String sDealDescription;
            // An empty description stays non-null, so its view is shown with no text rather than
            // hidden.
            if ((dealItem.getDescription() != null) && (!"null".equals(dealItem.getDescription()))) {
                sDealDescription = dealItem.getDescription();
            } else {
                sDealDescription = null;
            }
            String sDealDisclaimer;
            if ((dealItem.getDisclaimer() != null) && (!"null".equals(dealItem.getDisclaimer()))) {
                sDealDisclaimer = dealItem.getDisclaimer();
            } else {
                sDealDisclaimer = null;
            }
            /** Populate data into the TextViews and ImageViews as appropriate */
            /** Handle the Deal Title in the UI */
            TextView dealTitleTextView = (TextView)rowView.findViewById(R.id.text_deal_title);
            dealTitleTextView.setText(sDealTitle);
            /** Handle the Deal Image in the UI */
            final ImageView dealImageView = (ImageView)rowView.findViewById(R.id.img_deal_icon);
            if (sDealImageUrl != null) {
                dealImageView.setVisibility(View.VISIBLE);
                dealImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Rounds the corners by 5 dp while keeping a rectangle, not a circle.
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5.0f).oval(false).build();
                Picasso.with(context).load(sDealImageUrl).transform(transformation).into(dealImageView);
            }else {
                dealImageView.setVisibility(View.GONE);
            }
            /** Handle the Deal Description in the UI */
            TextView dealDescriptionTextView = (TextView)rowView.findViewById(R.id.text_deal_description);
            if (sDealDescription != null) {
                dealDescriptionTextView.setVisibility(View.VISIBLE);
                dealDescriptionTextView.setText(sDealDescription);
            }else {
                dealDescriptionTextView.setVisibility(View.GONE);
            }
            /** Handle the Deal Disclaimer in the UI */
            TextView dealDisclaimerTextView = (TextView)rowView.findViewById(R.id.text_deal_disclaimer);
            if (sDealDisclaimer != null) {
                dealDisclaimerTextView.setVisibility(View.VISIBLE);
                dealDisclaimerTextView.setText(sDealDisclaimer);
            }else {
                dealDisclaimerTextView.setVisibility(View.GONE);
            }
            /** Handle the Deal Button in the UI */
            Button dealClaimInstructionsButton = (Button)rowView.findViewById(R.id.button_deal_claim_instructions);
            // The match is exact and case-sensitive. Any other value, including "Claim" or "",
            // leaves the button with its layout text and no click listener.
            if (sDealActionMethod.equals("claim")) {
                dealClaimInstructionsButton.setText("How to Redeem");
                dealClaimInstructionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed HOW TO REDEEM!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        /** DISPLAY THE DEAL CLAIM INSTRUCTIONS TO THE USER */
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Coupon Details");
                        // When the instructions were "null" text the message is null, so the
                        // dialog shows only its title and the OK button.
                        alertDialog.setMessage(sDealClaimInstructions);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                });
            }else if (sDealActionMethod.equals("phone")) {
                dealClaimInstructionsButton.setText("Call Us Now");
                dealClaimInstructionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed DEAL CALL BUTTON!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        /** CALL THE PHONE NUMBER FOR THE DEAL */
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call.
                        callIntent.setData(Uri.parse("tel:"+sDealPhoneNumber));
                        startActivity(callIntent);
                    }
                });
            }else if (sDealActionMethod.equals("url")) {
                dealClaimInstructionsButton.setText("View Details");
                dealClaimInstructionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed DEAL URL BUTTON!");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        /** OPEN THE URL FROM THE DEAL */
                        if (sDealDestinationUrl == null) {
                            return;
                        }
                        String sDestinationUrl;
                        if (sDealDestinationUrl.trim().startsWith("http")) {
                            sDestinationUrl = sDealDestinationUrl;
                        } else {
                            sDestinationUrl = "http://" + sDealDestinationUrl;
                        }
                        Log.i("INFO", "Open Browser to Web Address [" + sDestinationUrl + "]");
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                        websiteIntent.setData(Uri.parse(sDestinationUrl));
                        // startActivity here is the fragment's own method, reached through the
                        // inner class's reference to the enclosing fragment.
                        startActivity(websiteIntent);
                    }
                });
            }
            /** Handle the Deal Timeframe in the UI */
            TextView dealTimeframeTextView = (TextView)rowView.findViewById(R.id.text_deal_timeframe);
            // Gives the day without a leading zero, the full month name in the default locale, and
            // a four-digit year.
            SimpleDateFormat df = new SimpleDateFormat("d MMMM yyyy");
            // Start and end must be epoch milliseconds as decimal text. An empty or non-numeric
            // value makes Long.valueOf throw NumberFormatException, which hides the timeframe.
            // The dates are shown in the device's default time zone.
            try {
                final String sStartDate = df.format(new Date(Long.valueOf(dealItem.getStartDateUTC())));
                // If the start parses but the end does not, no text is set and the whole line is
                // hidden.
                final String sEndDate = df.format(new Date(Long.valueOf(dealItem.getEndDateUTC())));
                dealTimeframeTextView.setText("Valid from " + sStartDate + " to " + sEndDate);
            } catch (NumberFormatException exception) {
                Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
                dealTimeframeTextView.setVisibility(View.GONE);
            }
            /**********************************************************************************************/
            /** Set up a listener that will be called when the list item has been created in the layout. */
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // When the image is hidden, the sizes stay at zero and are not applied.
                    int width = 0;
                    int height = 0;
                    if (dealImageView.getVisibility() == View.VISIBLE) {
                        // Example: a row 1080 px wide gives a 270 by 270 px image. The row's width
                        // is only known after layout, which is why this runs in a layout listener.
                        width = (int) (rowView.getWidth() * 0.25);
                        height = width;
                        /** Make the image a square a quarter of the row width */
                        Log.i("INFO", "Setting Image Dimensions... Width [" + width + "], Height [" + height + "]... Parent Width [" + rowView.getWidth() + "], Height [" + rowView.getHeight() + "]");
                        dealImageView.getLayoutParams().width = width;
                        dealImageView.getLayoutParams().height = height;
                        dealImageView.requestLayout();
                    }
                    /** Remove the listener we established for this optimization. */
                    rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            /**********************************************************************************************/
            return rowView;
        }
    }


    /**
     * Holds the raw optString values of one deal and is never changed after construction. As a
     * non-static inner class, each instance keeps a reference to the fragment.
     */
    public class DealItem {
        private String title;
        private String description;
        private String imageUrl;
        private String disclaimer;
        private String dealActionMethod;
        private String claimInstructions;
        private String phoneNumber;
        private String destinationUrl;
        private String startDateUTC;
        private String endDateUTC;

        /**
         * Every parameter is a String, so the argument order must match the call in onViewCreated.
         * Swapped arguments would still compile.
         */
        public DealItem(String title, String description, String imageUrl, String disclaimer, String dealActionMethod, String claimInstructions, String phoneNumber, String destinationUrl, String startDateUTC, String endDateUTC) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.disclaimer = disclaimer;
            this.dealActionMethod = dealActionMethod;
            this.claimInstructions = claimInstructions;
            this.phoneNumber = phoneNumber;
            this.destinationUrl = destinationUrl;
            this.startDateUTC = startDateUTC;
            this.endDateUTC = endDateUTC;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getDisclaimer() {
            return disclaimer;
        }

        public String getDealActionMethod() {
            // Returns the raw method text. getView acts only on "claim", "phone" or "url".
            return dealActionMethod;
        }

        public String getClaimInstructions() {
            return claimInstructions;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getDestinationUrl() {
            return destinationUrl;
        }

        /**
         * Returns raw text. The adapter expects epoch milliseconds written as decimal digits.
         */
        public String getStartDateUTC() {
            return startDateUTC;
        }

        public String getEndDateUTC() {
            return endDateUTC;
        }
    }
}
