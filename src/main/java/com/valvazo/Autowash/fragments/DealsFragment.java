/*
 * Builds a screen that lists deals read from the shared app content in AppManager, over a
 * background image that is downloaded and usually blurred. When the view is created, the fragment
 * sets the toolbar title and back button from its arguments, copies each entry of the content's
 * "deals" array into a DealItem, and gives that list to DealArrayAdapter, which builds one row per
 * deal. Each row shows an optional image, description and disclaimer, a validity line built from
 * two epoch-millisecond dates, and an action button whose label and tap handler depend on the
 * deal's action method. The adapter inflates rows and builds dialogs with the context stored on
 * attach, which is cleared again on detach.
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

public class DealsFragment extends Fragment {

    /**
     * The host passed to onAttach. It is set only between attach and detach, and the adapter and
     * its dialogs are built from it.
     */
    Context context;
    /**
     * Root container that receives the loaded image as its background. It is assigned in
     * onViewCreated before the asynchronous image load can call back into it.
     */
    FrameLayout frameLayout;
    /**
     * Backing list for the adapter. The adapter holds a reference to this same list, and
     * onViewCreated empties and refills it each time the view is built.
     */
    ArrayList<DealItem> deals = new ArrayList<>();

    /**
     * Both attach overloads pass their argument to onAttachToContext, so the context is stored
     * whichever overload the platform calls. If both run, the same object is stored twice.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside DealsFragment onAttach(Context)...");
        onAttachToContext(context);
    }
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside DealsFragment onAttach(Activity)...");
        onAttachToContext(context);
    }
    private void onAttachToContext(Context context) {
        this.context = context;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside DealsFragment onCreate...");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside DealsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_deals, container, false);
    }
    /**
     * getJSONObject, getString and getJSONArray each throw JSONException when a key is missing.
     * The catch at the end then skips everything after the failing call, so a missing "styles"
     * object leaves the title, back button and list all unset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside DealsFragment onViewCreated...");
        try {
            final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout)view.findViewById(R.id.fragment_deals_container);
            // The callback runs on the main thread after the download finishes, so the background
            // is applied after the rest of this method's setup. On failure the container keeps the
            // background from its layout.
            Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                @Override
                public void onSuccess() {
                    Log.i("INFO", "Loaded Background Image with Picasso... URL ["+backgroundImageUrl+"]");
                    // optString returns "" when the key is absent, and the test below treats "" as
                    // a request to blur.
                    String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");;
                    // Blur unless the style explicitly sets a value other than "Y"
                    if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                        try {
                            // Blur a quarter-size copy, then scale it back up
                            BitmapDrawable drawable = (BitmapDrawable) backgroundImage.getDrawable();
                            Bitmap originalImage = drawable.getBitmap();
                            // For a 1000x800 bitmap this gives 250x200. The (int) casts truncate,
                            // so a 1001-pixel side also becomes 250.
                            Bitmap smallerOriginal = Bitmap.createScaledBitmap(originalImage, (int)(originalImage.getWidth() * 0.25), (int)(originalImage.getHeight() * 0.25), false);
                            Bitmap blurredImage = AppManager.getInstance().blurImage(smallerOriginal);
                            // Scaling by four brings the image back to about its original size: a
                            // 250x200 blur result becomes 1000x800.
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
            TextView toolbarTitle = (TextView)view.findViewById(R.id.top_toolbar_deals_title);
            // getArguments() must be non-null here. The title comes from the MENU_ITEM_TITLE
            // argument.
            toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));
            ImageView backButton = (ImageView)view.findViewById(R.id.img_deals_back_button);
            // The cast requires the hosting activity to be a TabsActivity. A tap calls its
            // displayFragment with "More" as both names and false as the back-button flag.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Pressed BACK");
                    view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    ((TabsActivity)getActivity()).displayFragment("More", "More", false, null);
                }
            });
            // An absent INCLUDE_BACK_BUTTON reads as false, so the button stays hidden unless the
            // caller sets it to true.
            int visibilityBackButton = View.VISIBLE;
            if (!getArguments().getBoolean("INCLUDE_BACK_BUTTON")) {
                visibilityBackButton = View.GONE;
            }
            backButton.setVisibility(visibilityBackButton);
            TextView infoMessage = (TextView)view.findViewById(R.id.text_deals_info_message);
            ListView listView = (ListView)view.findViewById(R.id.listview_deals);
            // The same fragment instance and list survive when the view is rebuilt, so clearing
            // first keeps each deal from appearing twice.
            deals.clear();
            JSONArray jsonDeals = AppManager.getInstance().appContent.getJSONArray("deals");
            // optString yields "" for a missing key and the text "null" for a JSON null, so a
            // DealItem never holds Java null. An entry that is not an object makes getJSONObject
            // throw, which skips the adapter setup below.
            for (int dealIndex = 0; dealIndex < jsonDeals.length(); dealIndex ++) {
                JSONObject jsonDeal = jsonDeals.getJSONObject(dealIndex);
                deals.add(new DealItem(
                        jsonDeal.optString("title"),
                        jsonDeal.optString("description"),
                        jsonDeal.optString("imageUrl"),
                        jsonDeal.optString("disclaimer"),
                        jsonDeal.optString("dealActionMethod"),
                        jsonDeal.optString("claimInstructions"),
                        jsonDeal.optString("phoneNumber"),
                        jsonDeal.optString("destinationUrl"),
                        jsonDeal.optString("startDateUTC"),
                        jsonDeal.optString("endDateUTC")
                ));
            }
            // The list is passed by reference, so the adapter shows exactly the entries just
            // loaded.
            DealArrayAdapter dealArrayAdapter = new DealArrayAdapter(context, R.layout.list_row_deal_item, deals);
            listView.setAdapter(dealArrayAdapter);
            // The info message appears only when the content's deals array is empty.
            infoMessage.setVisibility((deals.isEmpty() ? View.VISIBLE : View.GONE));
        } catch (JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message ["+exception.getMessage()+"]");
        }
    }
    @Override
    public void onDetach() {
        Log.i("INFO", "Inside DealsFragment onDetach...");
        super.onDetach();
        // Drops the fragment's reference once it is detached. The adapter keeps its own reference
        // to the context it was given.
        context = null;
    }

    /**
     * Holds one deal's strings as read from JSON. The two dates are text that the adapter parses
     * as milliseconds since the epoch.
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
        public String getTitle() { return this.title; }
        public String getDescription() { return this.description; }
        public String getImageUrl() { return this.imageUrl; }
        public String getDisclaimer() { return this.disclaimer; }
        public String getDealActionMethod() { return this.dealActionMethod; }
        public String getClaimInstructions() { return this.claimInstructions; }
        public String getPhoneNumber() { return this.phoneNumber; }
        public String getDestinationUrl() { return this.destinationUrl; }
        public String getStartDateUTC() { return this.startDateUTC; }
        public String getEndDateUTC() { return this.endDateUTC; }
    }

    /**
     * Builds each row from the DealItem at that position, inflating a new row from resourceId on
     * every call.
     */
    public class DealArrayAdapter extends ArrayAdapter<DealItem> {
        private final Context context;
        private final int resourceId;
        /**
         * The same list the fragment filled, read by position in getView.
         */
        private final List<DealItem> values;
        public DealArrayAdapter(Context context, int textViewResourceId, List<DealItem> values) {
            super(context, textViewResourceId, values);
            this.context = context;
            this.resourceId = textViewResourceId;
            this.values = values;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(resourceId, parent, false);
            final DealItem dealItem = values.get(position);

            final String sDealTitle = dealItem.getTitle();
            final String sDealActionMethod = dealItem.getDealActionMethod();
            // Only null and the literal "null" count as missing. An empty string is kept and
            // treated as present, except for the image URL.
            final String sDealClaimInstructions = (((dealItem.getClaimInstructions() != null) && (!"null".equals(dealItem.getClaimInstructions()))) ? dealItem.getClaimInstructions() : null);
            final String sDealPhoneNumber = (((dealItem.getPhoneNumber() != null) && (!"null".equals(dealItem.getPhoneNumber()))) ? dealItem.getPhoneNumber() : null);
            final String sDealDestinationUrl = (((dealItem.getDestinationUrl() != null) && (!"null".equals(dealItem.getDestinationUrl()))) ? dealItem.getDestinationUrl() : null);
            final String sDealImageUrl = (((dealItem.getImageUrl() != null) && (!dealItem.getImageUrl().isEmpty()) && (!"null".equals(dealItem.getImageUrl()))) ? dealItem.getImageUrl() : null);
            final String sDealDescription = (((dealItem.getDescription() != null) && (!"null".equals(dealItem.getDescription()))) ? dealItem.getDescription() : null);
            final String sDealDisclaimer = (((dealItem.getDisclaimer() != null) && (!"null".equals(dealItem.getDisclaimer()))) ? dealItem.getDisclaimer() : null);

            TextView dealTitle = (TextView)rowView.findViewById(R.id.text_deal_title);
            dealTitle.setText(sDealTitle);

            final ImageView dealImage = (ImageView)rowView.findViewById(R.id.img_deal_icon);
            // Images are center-cropped and drawn with 5dp rounded corners. Their final size is
            // set by the layout listener further down.
            if (sDealImageUrl != null) {
                dealImage.setVisibility(View.VISIBLE);
                dealImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();
                Picasso.with(this.context).load(sDealImageUrl).transform(transformation).into(dealImage);
            }
            else {
                dealImage.setVisibility(View.GONE);
            }

            TextView dealDescription = (TextView)rowView.findViewById(R.id.text_deal_description);
            // A missing description arrives as "", so the view stays visible but blank. Only a
            // JSON null value hides it.
            if (sDealDescription != null) {
                dealDescription.setVisibility(View.VISIBLE);
                dealDescription.setText(sDealDescription);
            }
            else {
                dealDescription.setVisibility(View.GONE);
            }

            TextView dealDisclaimer = (TextView)rowView.findViewById(R.id.text_deal_disclaimer);
            if (sDealDisclaimer != null) {
                dealDisclaimer.setVisibility(View.VISIBLE);
                dealDisclaimer.setText(sDealDisclaimer);
            }
            else {
                dealDisclaimer.setVisibility(View.GONE);
            }

            // dealActionMethod selects the label and tap handler: "claim" opens a dialog, "phone"
            // opens the dialer, and "url" opens a browser. Any other value, including the "" of a
            // missing key, leaves the layout's label and no handler.
            Button howToRedeemButton = (Button) rowView.findViewById(R.id.button_deal_claim_instructions);
            if (sDealActionMethod.equals("claim")) {
                howToRedeemButton.setText("How to Redeem");
                final String claimDetails = sDealClaimInstructions;
                howToRedeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed HOW TO REDEEM!");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        // The dialog is built from the context the fragment stored on attach,
                        // which is the host activity.
                        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                        alertDialog.setTitle("Coupon Details");
                        alertDialog.setMessage(claimDetails);
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });
            }
            else if (sDealActionMethod.equals("phone")) {
                howToRedeemButton.setText("Call Us Now");
                final String phoneNumber = sDealPhoneNumber;
                howToRedeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed DEAL CALL BUTTON!");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        // ACTION_DIAL only opens the dialer with the number filled in, so no call
                        // is placed until the user confirms.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse("tel:"+phoneNumber));
                        // The adapter is an inner class, so this startActivity call goes to the
                        // enclosing fragment.
                        startActivity(callIntent);
                    }
                });
            }
            else if (sDealActionMethod.equals("url")) {
                howToRedeemButton.setText("View Details");
                final String destination = sDealDestinationUrl;
                howToRedeemButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed DEAL URL BUTTON!");
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        // A JSON-null destinationUrl reaches here as null, and the tap then only
                        // plays the click sound.
                        if (destination == null) {
                            return;
                        }
                        String webAddress = destination;
                        if (!webAddress.trim().startsWith("http")) {
                            webAddress = "http://"+webAddress;
                        }
                        Log.i("INFO", "Open Browser to Web Address ["+webAddress+"]");
                        Intent websiteIntent = new Intent(Intent.ACTION_VIEW);
                        websiteIntent.setData(Uri.parse(webAddress));
                        startActivity(websiteIntent);
                    }
                });
            }

            TextView dealTimeframe = (TextView)rowView.findViewById(R.id.text_deal_timeframe);
            // The pattern gives an unpadded day, the full month name in the device locale and a
            // four-digit year. Formatting uses the device's default time zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMMM yyyy");
            try {
                // Both values must parse as whole milliseconds since the epoch; for example,
                // "86400000" is one day after it. An empty or non-numeric start or end throws
                // NumberFormatException, and the whole validity line is then hidden.
                String sStartDate = dateFormatter.format(new Date(Long.valueOf(dealItem.getStartDateUTC())));
                String sEndDate = dateFormatter.format(new Date(Long.valueOf(dealItem.getEndDateUTC())));
                dealTimeframe.setText("Valid from "+sStartDate+" to "+sEndDate);
            } catch (NumberFormatException exception) {
                Log.e("ERROR", "Exception Occurred... Message ["+exception.getMessage()+"]");
                dealTimeframe.setVisibility(View.GONE);
            }

            // Size the deal image to a quarter of the row width once the row is laid out
            rowView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Only a visible image is resized. With a 1080-pixel row the image
                            // becomes 270 by 270, square whatever the row's height.
                            if (dealImage.getVisibility() == View.VISIBLE) {
                                int imageWidth = (int)(rowView.getWidth() * 0.25);
                                int imageHeight = imageWidth;
                                Log.i("INFO", "Setting Image Dimensions... Width ["+imageWidth+"], Height ["+imageHeight+"]... Parent Width ["+rowView.getWidth()+"], Height ["+rowView.getHeight()+"]");
                                (dealImage.getLayoutParams()).width = imageWidth;
                                (dealImage.getLayoutParams()).height = imageHeight;
                            }
                            // Removing the listener makes the sizing run once per row, on the
                            // first layout pass, even when the image is hidden.
                            rowView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            return rowView;
        }
    }

}
