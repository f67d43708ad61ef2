/*
 * Shows a gift-card purchase screen where a signed-in user picks an amount from a row of buttons
 * built from app content, enters and confirms a recipient email, then goes on to a payment screen.
 * If the user is not signed in, onViewCreated redirects to the account overview screen and builds
 * no part of the view. Otherwise it wires listeners, loads and optionally blurs a background
 * image, and calls refreshView. Three fields hold the selection state: selectedGiftAmount,
 * selectedBonusAmount and verifiedRecipientEmail. Each tap on an amount and each confirmed email
 * updates that state and calls refreshView again, which rebuilds the whole screen from those
 * fields.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;

public class GiftCardMonerisFragment extends Fragment {

    // Context
    Context context;

    // View Related Fields
    FrameLayout frameLayout;

    /**
     * The scroll view and the container inside it hold the amount buttons, which refreshView
     * removes and re-adds on every call.
     */
    HorizontalScrollView giftAmountButtonScrollview;
    LinearLayout giftAmountButtonContainer;

    /**
     * Tapping this text opens the recipient email dialog; it shows either the confirmed address or
     * a yellow prompt.
     */
    TextView recipientEmail;
    ImageView selectRecipientButton;

    /**
     * Shows the selected amount and bonus, or a yellow prompt while no amount is chosen.
     */
    TextView paymentAmount;
    /**
     * Enabled only when both an amount and a confirmed email are set, as decided in refreshView.
     */
    Button selectPaymentMethodButton;

    // Gift Card Related Fields
    String verifiedRecipientEmail = null;
    /**
     * Null until an amount button is tapped, and held exactly as the text before any "+" in the
     * content entry, for example "50.00". Together with verifiedRecipientEmail (null until the Yes
     * confirmation), it decides whether payment can start.
     */
    String selectedGiftAmount = null;
    /**
     * Starts as "" rather than null because refreshView and the payment click handler call
     * isEmpty() on it; "" means the chosen amount has no bonus.
     */
    String selectedBonusAmount = "";

    public GiftCardMonerisFragment() {}

    /**
     * The platform calls one overload or the other depending on its level, and both route to
     * onAttachToContext, so context is set whichever path runs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardMonerisFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardMonerisFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    // Common initialization method for onAttach
    private void onAttachToContext(Context context) {
        // Builders, inflaters and animations read this field until onDetach clears it, so the code
        // that uses it must run while the fragment is attached.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GiftCardMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardMonerisFragment onCreateView...");
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_gift_card_moneris, container, false);
    }

    /**
     * Nearly all setup sits in one try block, so a JSONException from getJSONObject skips every
     * step after it and leaves the screen partly wired.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside GiftCardMonerisFragment onViewCreated...");

        // Set Up View
        try {

            // *****************
            // Shared Preferences
            // *****************

            SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            // Get Login State
            boolean loggedIn = prefs.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            // *****************
            // Logged In/Out Check
            // *****************

            // Get the current fragment ID & associated menu item title.
            String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            // getArguments() must hold these keys; getBoolean returns false when
            // INCLUDE_BACK_BUTTON is absent.
            String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // If user is not logged in, give them a chance now.
            if (!loggedIn) {

                // Display "Account Overview" Fragment.
                HashMap<String, String> parametersMap = new HashMap<>();
                // The fragment id, title and back-button flag go into the redirect under PRE_LOGIN
                // keys. The flag is encoded as "Y" or "N" because the map holds only strings, and
                // the remaining entries supply the texts for the account screens.
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton) ? "Y" : "N");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your eGift Account");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to send\nelectronic gift cards\nat your convenience.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your gift receipts.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto send a gift card now.");
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);

                // Returning here means the view fields stay null and refreshView never runs for
                // this view instance, so no later step can rely on them.
                return;
            }

            // *****************
            // Get content from AppManager
            // *****************

            // Background image & blur
            String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").optString("viewBackgroundImageUrl", null);
            // This ImageView is never added to the layout; it only receives the Picasso result so
            // its drawable can become the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());
            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_gift_card_moneris_container);
            // The load runs asynchronously, so the background appears later in the callback while
            // the rest of the setup continues right away.
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {

                        @Override
                        public void onSuccess() {

                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");
                            // Blur is applied when the "viewBackgroundImageBlur" style is missing
                            // or empty, or equals "Y"; any other value, such as "N", shows the
                            // image unblurred.
                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // Apply blur effect unless it is explicitly disabled.
                            if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {

                                try {

                                    // Scale image down to 1/4 of its original size to speed up the blurring process.
                                    Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                    // Shrinking first makes the blur cheaper. A 1000x600 bitmap
                                    // becomes 250x150 here, and after blurImage the next step
                                    // multiplies that result's size by four. Integer truncation
                                    // can drop a few pixels: a 1001-wide image ends up 1000 wide.
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);

                                    // Blur image and scale back to original size.
                                    bitmap = AppManager.getInstance().blurImage(bitmap);
                                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);

                                    // Set the image to the blurred bitmap.
                                    backgroundImage.setImageBitmap(bitmap);

                                    // Success, so set the background to the blurred image.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                } catch (OutOfMemoryError e) {

                                    // Blurring ran out of memory, so just set the background to the original image.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + e.getMessage() + "]");
                                    // An OutOfMemoryError from scaling or blurring leaves the
                                    // ImageView holding the unblurred drawable loaded by Picasso,
                                    // so that becomes the background instead.
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            } else {
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                        @Override
                        public void onError() {
                            // On failure no background is set, and the frame keeps whatever its
                            // layout defines.
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });

            // The app name is read from the "app" object of the content held by AppManager.
            String sAppName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");

            // App Name
            TextView textViewGiftCardAppName = (TextView) view.findViewById(R.id.text_gift_card_app_name);
            textViewGiftCardAppName.setText(sAppName);

            giftAmountButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.gift_amount_buttons_scrollview);
            giftAmountButtonContainer = (LinearLayout) view.findViewById(R.id.gift_amount_buttons_container);

            // Gift Recipient Email
            recipientEmail = (TextView) view.findViewById(R.id.text_gift_card_recipient);
            // The email text and the select icon both open the same recipient dialog, so either
            // tap leads to the same flow.
            recipientEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterRecipientEmailButtonPressed();
                }
            });

            // Select Gift Recipient Button
            selectRecipientButton = (ImageView) view.findViewById(R.id.img_select_recipient);
            // The icon is tinted solid white whatever color its source image has.
            selectRecipientButton.setColorFilter(Color.rgb(255, 255, 255));
            selectRecipientButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterRecipientEmailButtonPressed();
                }
            });

            // Payment Amount
            paymentAmount = (TextView) view.findViewById(R.id.text_gift_card_moneris_payment_amount);

            // Select Payment Method
            selectPaymentMethodButton = (Button) view.findViewById(R.id.button_gift_card_moneris_select_payment_method);
            selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                    // Play Click Sound
                    v.playSoundEffect(SoundEffectConstants.CLICK);

                    // These defaults apply only if the click somehow happens with no selection;
                    // refreshView keeps the button disabled until both an amount and an email
                    // exist.
                    String sGiftAmount = (selectedGiftAmount != null) ? selectedGiftAmount : "0";
                    String sBonusAmount = (!selectedBonusAmount.isEmpty()) ? selectedBonusAmount : "0";

                    HashMap<String, String> parametersMap = new HashMap<>();
                    // The next screen receives the raw amount strings, such as "50.00" and "5",
                    // not the formatted labels shown here.
                    parametersMap.put("com.valvazo.Autowash.KEY_GIFT_CARD_RECIPIENT_EMAIL_ADDRESS", verifiedRecipientEmail);
                    parametersMap.put("com.valvazo.Autowash.KEY_GIFT_CARD_AMOUNT", sGiftAmount);
                    parametersMap.put("com.valvazo.Autowash.KEY_GIFT_CARD_BONUS_AMOUNT", sBonusAmount);
                    ((TabsActivity) getActivity()).displayFragment("GiftCardMonerisPayment", "Payment Details", true, parametersMap);
                }
            });

            // refreshView is called only after every view field above is assigned, because it
            // writes to all of them.
            refreshView();

            // Set animations on the layout views.
            Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
            Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

            // Get references to the Views
            RelativeLayout giftCardContainer = (RelativeLayout) view.findViewById(R.id.gift_card_container);
            RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.gift_card_moneris_bottom_container);
            TextView callToAction = (TextView) view.findViewById(R.id.text_gift_card_call_to_action);

            // Apply animations to the Views
            giftCardContainer.startAnimation(slideInTopFadeInAnimation);
            callToAction.startAnimation(slideInLeftFadeInAnimation);
            // One Animation object drives both the call-to-action text and the amount row, so the
            // two slide in together.
            giftAmountButtonScrollview.startAnimation(slideInLeftFadeInAnimation);
            bottomContainer.startAnimation(slideInBottomFadeInAnimation);
        } catch (JSONException e) {
            // Only JSON lookups that throw end up here; the error is logged and the screen stays
            // as far as setup reached.
            Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
        }
    }

    /**
     * Runs after the view is set up. A signed-in user without a cached Moneris customer in
     * AppManager triggers the fetch through the host BaseActivity. Signed-out users trigger
     * nothing here, since onViewCreated has already redirected them.
     */
    @Override
    public void onStart() {

        Log.i("INFO", "Inside GiftCardMonerisFragment onStart...");
        super.onStart();

        // Shared Preferences
        SharedPreferences prefs = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Logged In State
        boolean loggedIn = prefs.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

        // If Moneris Customer is not set yet, get it now.
        if (AppManager.getInstance().monerisCustomer == null && loggedIn) {
            ((BaseActivity) getActivity()).monerisGetCustomer();
        }
    }

    /**
     * Only logs; no state is saved or released on stop.
     */
    @Override
    public void onStop() {
        Log.i("INFO", "Inside GiftCardMonerisFragment onStop...");
        super.onStop();
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GiftCardMonerisFragment onDetach...");
        super.onDetach();
        // Clearing context after detach means refreshView and the dialog methods must not run once
        // the fragment has left its activity.
        context = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // *****************
        // Recipient Email
        // *****************
        String sRecipientEmail = (verifiedRecipientEmail != null) ? verifiedRecipientEmail : "Enter gift recipient email";
        // White marks a confirmed value and yellow marks a prompt still waiting for input; the
        // payment amount text uses the same pair.
        int recipientEmailTextColor = (verifiedRecipientEmail != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // *****************
        // Select Payment Method Button
        // *****************
        boolean selectPaymentButtonEnabled = ((verifiedRecipientEmail != null) && (selectedGiftAmount != null));
        Drawable selectPaymentButtonBackground = null;
        // getDrawable(int, Theme) exists only from Lollipop on, so older levels use the
        // one-argument form. The disabled background is loaded first and replaced when payment is
        // allowed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        if (selectPaymentButtonEnabled) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // *****************
        // Update Views
        // *****************
        recipientEmail.setText(sRecipientEmail);
        recipientEmail.setTextColor(recipientEmailTextColor);

        // *****************
        // Gift Amount & Bonus Amount Buttons
        // *****************
        int currentScrollX = giftAmountButtonScrollview.getScrollX();

        // Remove any existing Views
        giftAmountButtonContainer.removeAllViews();

        // Loop through gift card amounts & add buttons dynamically
        int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        // Padding and margins are converted from dp, while the button width below is a raw 300
        // pixels.
        int leftRightMarginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);
        // "giftCardAmounts" is a comma-separated list whose entries may carry a bonus after "+".
        // Runs of two or three commas collapse to one, so "25.00,,50.00+5" becomes "25.00,50.00+5"
        // and then splits into two entries.
        String sGiftCardAmounts = AppManager.getInstance().appContent.optJSONObject("giftcard").optString("giftCardAmounts");
        sGiftCardAmounts = sGiftCardAmounts.replace(",,,", ",");
        sGiftCardAmounts = sGiftCardAmounts.replace(",,", ",");
        // String.split drops trailing empty strings, so a list ending in "," adds no empty button
        // at the end.
        final String[] giftCardAmounts = sGiftCardAmounts.split(",");
        // For "50.00+5" the gift amount is "50.00" (text before the first "+") and the bonus is
        // "5" (text after the last "+"). "50.00+" yields no bonus because nothing follows the "+",
        // and "25.00" has no "+" and yields the whole entry with an empty bonus.
        for (String giftCardAmountExpression : giftCardAmounts) {

            // Get the Bonus Amount
            final String bonusAmount = (giftCardAmountExpression.lastIndexOf("+") >= 0 && ((giftCardAmountExpression.lastIndexOf("+") + 1) < giftCardAmountExpression.length())) ? giftCardAmountExpression.substring(giftCardAmountExpression.lastIndexOf("+") + 1) : "";

            // Trim to get the Gift Amount
            final String giftAmount = (giftCardAmountExpression.indexOf("+") >= 0) ? giftCardAmountExpression.substring(0, giftCardAmountExpression.indexOf("+")) : giftCardAmountExpression;

            // Each amount button is a vertical LinearLayout, so a bonus line can be stacked under
            // the amount.
            LinearLayout giftAmountButton = new LinearLayout(context);
            giftAmountButton.setOrientation(LinearLayout.VERTICAL);
            Drawable giftAmountButtonBackground = null;
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            } else {
                giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }
            // Matching compares only the gift amount string, so two entries with the same amount
            // but different bonuses would both appear selected.
            if (selectedGiftAmount != null && giftAmount.equals(selectedGiftAmount)) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }
            // Weight 1 with a fixed 300-pixel width lets the buttons share space when the row is
            // wider than their total width.
            LinearLayout.LayoutParams giftAmountButtonLayoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            giftAmountButtonLayoutParams.setMargins(leftRightMarginPixels, 0, leftRightMarginPixels, 0);

            giftAmountButton.setLayoutParams(giftAmountButtonLayoutParams);
            giftAmountButton.setBackground(giftAmountButtonBackground);
            giftAmountButton.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);

            // Set the OnClickListener on the View
            giftAmountButton.setClickable(true);
            giftAmountButton.setGravity(Gravity.CENTER);
            // Each listener captures its own entry's strings; a tap stores them and rebuilds the
            // whole row, which is how the highlight moves to the tapped button.
            giftAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("INFO", "Selected Gift Amount [" + giftAmount + "], Bonus Amount [" + bonusAmount + "]");
                    selectedGiftAmount = giftAmount;
                    selectedBonusAmount = bonusAmount;
                    refreshView();
                }
            });

            TextView textViewGiftAmount = new TextView(context);
            // replace(".00", "") trims whole-number cents, so "$" with "50.00" shows "$50", while
            // "10.50" is left unchanged.
            textViewGiftAmount.setText(sCurrencySymbol + giftAmount.replace(".00", ""));
            textViewGiftAmount.setPadding(0, 0, 0, 0);
            textViewGiftAmount.setAllCaps(false);
            textViewGiftAmount.setGravity(Gravity.CENTER);
            textViewGiftAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textViewGiftAmount.setTextSize(18);
            textViewGiftAmount.setTextColor(Color.rgb(255, 255, 255));
            textViewGiftAmount.setBackgroundColor(Color.TRANSPARENT);
            textViewGiftAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            giftAmountButton.addView(textViewGiftAmount);

            // The bonus line appears only for entries with text after "+"; for "50.00+5" it reads
            // "+ $5 FREE" with a "$" symbol.
            if (!bonusAmount.isEmpty()) {
                TextView textViewBonusAmount = new TextView(context);
                textViewBonusAmount.setText("+ " + sCurrencySymbol + bonusAmount + " FREE");
                textViewBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textViewBonusAmount.setAllCaps(false);
                textViewBonusAmount.setGravity(Gravity.CENTER);
                textViewBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textViewBonusAmount.setTextSize(11);
                textViewBonusAmount.setTextColor(Color.rgb(255, 255, 255));
                textViewBonusAmount.setBackgroundColor(Color.TRANSPARENT);
                textViewBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                giftAmountButton.addView(textViewBonusAmount);
            }
            // Buttons are added in list order, so the content string sets their left-to-right
            // order.
            giftAmountButtonContainer.addView(giftAmountButton);
        }
        // The scroll offset read before removeAllViews is restored here, so tapping a button far
        // along the row does not jump the row back to the start.
        giftAmountButtonScrollview.setScrollX(currentScrollX);

        // *****************
        // Amount
        // *****************
        int paymentAmountTextColor = (selectedGiftAmount != null) ? Color.rgb(255, 255, 255) : Color.rgb(255, 255, 0);
        String sGiftAmount = "Select gift amount above";
        if (selectedGiftAmount != null) {
            if (selectedBonusAmount.isEmpty()) {
                sGiftAmount = sCurrencySymbol + selectedGiftAmount.replace(".00", "");
            } else {
                sGiftAmount = sCurrencySymbol + selectedGiftAmount.replace(".00", "") + " (+ " + sCurrencySymbol + selectedBonusAmount + " FREE for You!)";
            }
        }
        paymentAmount.setText(sGiftAmount);
        paymentAmount.setTextColor(paymentAmountTextColor);

        // *****************
        // Select Payment Method Button
        // *****************
        selectPaymentMethodButton.setEnabled(selectPaymentButtonEnabled);
        // The enabled state and the background come from the same flag, so the button's look
        // always matches whether it accepts clicks.
        selectPaymentMethodButton.setBackground(selectPaymentButtonBackground);
    }

    /**
     * Opens the recipient dialog. An address is stored only after a valid-format check and an
     * explicit Yes, so verifiedRecipientEmail never holds an unconfirmed value. getView() must be
     * non-null here, which holds because only listeners set up on the live view call this method.
     */
    private void enterRecipientEmailButtonPressed() {

        Log.i("INFO", "Enter Recipient Email Button Pressed");

        // Play Click Sound
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        // Display Alert
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // Inflating with a null root is the usual way to build dialog content, since the dialog
        // supplies its own parent.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift_card_recipient, null);
        alertDialog.setView(dialogView);

        // Recipient Email
        final EditText recipientEmailInput = (EditText) dialogView.findViewById(R.id.input_gift_card_recipient_email);
        // A previously confirmed address is pre-filled so the user can edit it rather than retype
        // it.
        if (verifiedRecipientEmail != null) {
            recipientEmailInput.setText(verifiedRecipientEmail);
        }

        Button cancelButton = (Button) dialogView.findViewById(R.id.button_gift_card_recipient_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("INFO", "Pressed Cancel");
                v.playSoundEffect(SoundEffectConstants.CLICK);
                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button) dialogView.findViewById(R.id.button_gift_card_recipient_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first means an input of only spaces counts as empty and fails
                // validation.
                final String sRecipientEmail = recipientEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Recipient Email [" + sRecipientEmail + "]");

                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Validate that Email Address is OK.
                if (!sRecipientEmail.isEmpty() && ((BaseActivity) getActivity()).isValidEmail(sRecipientEmail)) {

                    // Ensure Gift Recipient Email is explicitly verified one more time.
                    AlertDialog confirmationDialog = new AlertDialog.Builder(context).create();
                    // A second dialog asks for confirmation because the card is delivered to this
                    // address, so a typo would send it to the wrong person.
                    confirmationDialog.setTitle("Is This Email Correct?");
                    confirmationDialog.setMessage("Please confirm that\n\n\"" + sRecipientEmail + "\"\n\nis the correct email address of the recipient for this eGift card, since they will receive their eGift card at this address.");
                    // "No" closes only the confirmation, leaving the entry dialog open for
                    // editing.
                    confirmationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Dismiss dialog and return.
                            dialog.dismiss();
                        }
                    });
                    confirmationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Dismiss both this confirmation dialog and the one requesting Email information.
                            dialog.dismiss();
                            // Both dialogs close before the state changes, and refreshView then
                            // shows the address in white and may enable the payment button.
                            alertDialog.dismiss();

                            // Store the verified Recipient Email.
                            verifiedRecipientEmail = sRecipientEmail;

                            // Refresh the View
                            refreshView();
                        }
                    });
                    // The confirmation opens on top of the entry dialog, which stays open
                    // underneath until Yes is pressed.
                    confirmationDialog.show();
                } else {

                    // Display an Alert notifying the user that an incorrect Email Address format has been entered.
                    displayInvalidRecipientEmailAlert();
                }
            }
        });
        // Cancel dismisses without touching verifiedRecipientEmail, so any earlier confirmed
        // address stays in effect.
        alertDialog.show();
    }

    /**
     * Shown over the still-open entry dialog when the trimmed input is empty or fails
     * isValidEmail, so after OK the user can correct the address in place.
     */
    private void displayInvalidRecipientEmailAlert() {

        Log.i("INFO", "Display Invalid Recipient Email Alert");

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid email address for the gift card recipient in order to save it.");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // OK only dismisses this alert; no state changes.
        alertDialog.show();
    }
}
