/*
 * Shows the signed-in user's virtual card balance and lets them pick a reload amount before going
 * on to the payment details screen. On view creation it checks the stored login flag: a signed-out
 * user is sent to the account overview screen, otherwise the views are bound and the background
 * image is loaded. Each start resets the selection, registers a receiver, asks the activity for
 * fresh app content, and draws the screen once from the current content. When the matching
 * app-content broadcast arrives, the screen is drawn again. Tapping a reload button stores that
 * choice and redraws everything, and the select-payment button passes the chosen amounts on.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

/**
 * Fragment whose view state lives in the fields below; refreshView reads them all, so they must be
 * bound in onViewCreated before any redraw can do work.
 */
public class BalanceMonerisFragment extends Fragment {

    // Fragment Variables
    Context context;
    /**
     * Created and registered in onStart and unregistered in onStop, so it only receives broadcasts
     * while the fragment is started.
     */
    BroadcastReceiver broadcastReceiver;

    // Fragment UI Variables
    FrameLayout frameLayout;
    /**
     * Bound only on the logged-in path of onViewCreated; refreshView writes the balance text here.
     */
    TextView virtualCardBalance;
    /**
     * Its horizontal scroll offset is saved and restored around each rebuild of the reload
     * buttons.
     */
    HorizontalScrollView reloadButtonScrollview;
    /**
     * Emptied and refilled with one generated button per reload amount on every refreshView.
     */
    LinearLayout reloadButtonContainer;
    /**
     * Shows either the yellow prompt or the chosen amount, as set at the end of refreshView.
     */
    TextView paymentAmount;
    /**
     * Also used as the bound-or-not marker: refreshView returns early while it is null.
     */
    Button selectPaymentMethodButton;

    /**
     * Amount text of the chosen reload button exactly as it appears in the content; null means
     * nothing is chosen and keeps the payment button disabled.
     */
    String selectedReloadAmount = null;
    /**
     * Bonus text of the chosen button; the empty string means the choice carries no bonus. It is
     * reset together with selectedReloadAmount in onStart.
     */
    String selectedBonusAmount = "";

    //  ********** BEGIN:  LIFE CYCLE METHODS **********

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Context)...");
        // Both onAttach overloads route here, so context is set whichever one the platform calls.
        onAttachToContext(context);
    }

    /**
     * Deprecated overload the platform uses on older API levels; it keeps the same context as the
     * newer one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceMonerisFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    /**
     * Stores the host used later to load animations, build reload buttons and show the credit
     * alert; onDetach clears it.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceMonerisFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onCreateView...");
        // The third argument is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_moneris, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceMonerisFragment onViewCreated...");

        // Any missing key read through getJSONObject or getString throws JSONException and jumps
        // to the catch. Fields not yet bound then stay null, which makes refreshView return
        // without drawing.
        try {
            // Get Application's Shared Preferences
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            // Get the Current Fragment's Arguments
            final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // The current fragment's id, title and back-button flag are stored under pre-login
            // keys, with the back-button flag written as "Y" or "N" because the map only holds
            // strings. The account views get their texts through the same map.
            if (!loggedIn) {    // Redirect back to Account Overview view since user is no longer logged in
                HashMap<String, String> parametersMap = new HashMap<String, String>();

                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));

                // Add parameters to explain flow to Account Overview, Sign Up and Sign In views
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
            }
            else {
                // Set Background Image
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // The image is loaded into an ImageView that is never added to the layout; it only
                // serves as a target for Picasso, and its drawable is then used as the container
                // background.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_moneris_container);
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // Handle Blur Image
                        String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // The condition reduces to "non-empty and not Y". For example "N" gives
                        // the plain image, while "Y" or a missing value (empty string) goes to the
                        // blur branch.
                        if ((!sViewBackgroundImageBlur.isEmpty()) &&
                                ((sViewBackgroundImageBlur.isEmpty()) || (!sViewBackgroundImageBlur.equals("Y")))) {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                        else {
                            // The image is shrunk to a quarter, blurred, then scaled back up by
                            // four, which makes the blur cheaper. For a 1080 by 1920 image the
                            // blur runs on 270 by 480. Odd sizes are truncated, so 1081 wide comes
                            // back as 1080.
                            try {
                                Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                bitmap = AppManager.getInstance().blurImage(bitmap);
                                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4, false);
                                backgroundImage.setImageBitmap(bitmap);
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            catch (OutOfMemoryError exception) {
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                    }

                    @Override
                    public void onError() {
                        // On failure the container keeps whatever background its layout defines.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                // Virtual Card Name
                String sVirtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                TextView virtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);
                virtualCardName.setText(sVirtualCardName);

                // Balance Text View
                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

                // Reload Buttons
                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

                // Set up Payment Amount
                paymentAmount = (TextView) view.findViewById(R.id.text_balance_moneris_payment_amount);

                // Select Payment Method Button (shows the payment details fragment)
                selectPaymentMethodButton = (Button) view.findViewById(R.id.button_balance_moneris_select_payment_method);
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");

                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // The button is disabled until a reload amount is chosen, but if a click
                        // does reach here the defaults send "0" for both the reload and the bonus
                        // amount.
                        String sReloadAmount = (selectedReloadAmount != null ? selectedReloadAmount : "0");
                        String bonusAmountToUse = ((selectedBonusAmount.isEmpty()) ? "0" : selectedBonusAmount);

                        HashMap<String, String> parametersMap = new HashMap<String, String>();
                        parametersMap.put("com.valvazo.Autowash.KEY_BALANCE_RELOAD_AMOUNT", sReloadAmount);
                        parametersMap.put("com.valvazo.Autowash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", bonusAmountToUse);

                        ((TabsActivity) getActivity()).displayFragment("BalanceMonerisPayment", "Payment Details", true, parametersMap);
                    }
                });

                // Handle Animations
                Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
                RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_moneris_bottom_container);
                TextView callToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

                virtualCardContainer.startAnimation(slideInTopFadeInAnimation);
                callToAction.startAnimation(slideInLeftFadeInAnimation);
                // The call-to-action text and the reload scroll view share one animation instance,
                // so they slide in together.
                reloadButtonScrollview.startAnimation(slideInLeftFadeInAnimation);
                bottomContainer.startAnimation(slideInBottomFadeInAnimation);
            }
        }
        catch(JSONException exception) {
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        // Every start begins from a clean selection and a freshly registered receiver, and onStop
        // undoes the registration.
        Log.i("INFO", "Inside BalanceMonerisFragment onStart...");
        super.onStart();

        // Set up the Intent Filter so we can capture Broadcast messages
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // Register the BroadcastReceiver
        broadcastReceiver = new BalanceMonerisFragmentReceiver(this);
        // The receiver is registered before content is requested, so the broadcast that answers
        // the request below cannot arrive while nothing is listening.
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Set default states
        this.selectedReloadAmount = null;
        // Reset on each start, so a choice made before the screen was left is dropped and the
        // payment button starts disabled.
        selectedBonusAmount = "";

        // Check if User is Logged In
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

        // Get latest App Content
        if (loggedIn) {
            ((BaseActivity) getActivity()).monerisGetCustomer();
        }
        ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        // Draws once right away from the content already held, and again when the updated content
        // arrives.
        if (loggedIn) {
            // ******** Refresh the View ********
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceMonerisFragment onStop...");
        super.onStop();

        // Unregister the BroadcastReceiver
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceMonerisFragment onDetach...");
        super.onDetach();

        // Cleared so the fragment holds no reference to the detached host; refreshView builds
        // views and dialogs with this field.
        context = null;
    }

    //  ********** BEGIN:  BROADCAST RECEIVER **********

    //  ********************
    //  ****** Class - BalanceMonerisFragmentReceiver:  Used to Receive Broadcast Messages
    //  ********************
    //  ******
    public class BalanceMonerisFragmentReceiver extends BroadcastReceiver {
        /**
         * Holds the fragment it was created for so that a broadcast can call its private
         * refreshView.
         */
        private BalanceMonerisFragment fragment = null;

        public BalanceMonerisFragmentReceiver(BalanceMonerisFragment theFragment) {
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceMonerisFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // Only the app-content action is registered in onStart. Among those broadcasts, only
            // the one whose source extra matches the balance-refresh tag redraws; other sources
            // are ignored.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                String source = bundle.getString("com.valvazo.Autowash.SOURCE");

                if (source.equals("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }
    }

    //  ********** END:  BROADCAST RECEIVER **********

    //  ********** BEGIN:  CUSTOM METHODS **********

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // The view fields stay null when onViewCreated could not read the app content.
        if (selectPaymentMethodButton == null) {
            return;
        }

        // ******** Select Payment Method button state ********
        Drawable selectPaymentButtonBackground;
        // The button background starts as the disabled drawable and is switched to the enabled one
        // only when an amount is chosen. Both branches pick the API-level-specific getDrawable
        // overload.
        boolean selectPaymentButtonEnabled = (selectedReloadAmount != null ? true : false);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled,null);
        }
        if (selectPaymentButtonEnabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            }
            else {
                selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled,null);
            }
        }

        // optJSONObject and optString give "" for a missing currency symbol, so amounts then show
        // with no symbol.
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // ******** Fire off the Download Credit alert once ********
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String sDownloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // optString yields "" when the key is absent, and Double.valueOf cannot parse that, so an
        // empty value skips the alert.
        if ((!sDownloadCredit.isEmpty()) && (Double.valueOf(sDownloadCredit) > 0) && (!downloadCreditAlertDisplayed)) {
            String sFirstName = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");
            String alertTitle = (sFirstName.isEmpty() ? "Congratulations!" : "Congratulations, " + sFirstName + "!");

            String sVirtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            String sAlertMessage = "You just earned a FREE " + sCurrencySymbol + sDownloadCredit + " credit on your " + sVirtualCardName + " for signing up and being a valued customer!";

            // The dialog is built on context, so this path needs the fragment to still be
            // attached.
            final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(alertTitle);
            alertDialog.setMessage(sAlertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.valvazo.Autowash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes the flag synchronously before the method goes on, so a quick second
            // refresh already reads true.
            editor.commit();
        }

        String sVirtualCardBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        virtualCardBalance.setText(sCurrencySymbol + sVirtualCardBalance);

        // Saved before the buttons are removed and restored after they are rebuilt, so choosing an
        // amount does not scroll the row back to its start.
        int currentScrollX = reloadButtonScrollview.getScrollX();
        reloadButtonContainer.removeAllViews();

        int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        int leftRightMarginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);

        // Each entry is "amount" or "amount+bonus"
        String sReloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // Runs of empty entries are folded into single commas before splitting. For example
        // "10,,20,,,50+5" becomes "10,20,50+5" and splits into three entries. An empty list still
        // yields one entry, the empty string, which draws a button with only the currency symbol.
        sReloadAmounts = sReloadAmounts.replace(",,,", ",");
        sReloadAmounts = sReloadAmounts.replace(",,", ",");
        String[] reloadAmounts = sReloadAmounts.split(",");
        for (String reloadAmountExpression : reloadAmounts) {
            String bonusAmount = "";
            // The bonus is whatever follows the last "+", and only if at least one character
            // follows it. For example "25.00+5" gives bonus "5", while "25+" gives no bonus.
            if ((reloadAmountExpression.lastIndexOf("+") >= 0) && (reloadAmountExpression.lastIndexOf("+") + 1 < reloadAmountExpression.length())) {
                bonusAmount = reloadAmountExpression.substring(reloadAmountExpression.lastIndexOf("+") + 1);
            }

            // The amount is everything before the first "+". For example "10+2+3" gives amount
            // "10" with bonus "3".
            String reloadAmount = (reloadAmountExpression.indexOf("+") >= 0) ? reloadAmountExpression.substring(0, reloadAmountExpression.indexOf("+")) : reloadAmountExpression;

            LinearLayout reloadAmountButton = new LinearLayout(context);

            reloadAmountButton.setOrientation(LinearLayout.VERTICAL);

            Drawable reloadAmountButtonBackground;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            }
            else {
                reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled,null);
            }

            // The match is a plain text comparison with the stored choice, so "25" and "25.00"
            // count as different amounts, and duplicate entries would both be highlighted.
            if ((selectedReloadAmount != null) && (reloadAmount.equals(selectedReloadAmount))) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                }
                else {
                    reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled,null);
                }
            }

            // The width of 300 is in raw pixels, not dp, unlike the padding and margins; weight
            // 1.0 lets the buttons share any extra space.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            layoutParams.setMargins(leftRightMarginPixels, 0, leftRightMarginPixels, 0);
            reloadAmountButton.setLayoutParams(layoutParams);

            reloadAmountButton.setBackground(reloadAmountButtonBackground);
            reloadAmountButton.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
            reloadAmountButton.setClickable(true);
            reloadAmountButton.setGravity(Gravity.CENTER);
            // Final copies let each click listener keep its own entry's values.
            final String reloadAmountCapture = reloadAmount;
            final String bonusAmountCapture = bonusAmount;
            reloadAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Reload Amount [" + reloadAmountCapture + "], Bonus Amount [" + bonusAmountCapture + "]");

                    // Selecting only updates the two fields; refreshView then rebuilds every
                    // button so the highlight, payment text and button state follow the new
                    // choice.
                    selectedReloadAmount = reloadAmountCapture;
                    selectedBonusAmount = bonusAmountCapture;

                    refreshView();
                }
            });

            // ******** Reload Amount View ********
            TextView textViewReloadAmount = new TextView(context);
            // The replace removes every ".00" in the text, so "25.00" shows as "25" while "25.50"
            // is shown unchanged.
            textViewReloadAmount.setText(sCurrencySymbol + reloadAmount.replace(".00",""));
            textViewReloadAmount.setPadding(0, 0, 0, 0);
            textViewReloadAmount.setAllCaps(false);
            textViewReloadAmount.setGravity(Gravity.CENTER);
            textViewReloadAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textViewReloadAmount.setTextSize(18.0f);
            textViewReloadAmount.setTextColor(Color.rgb(255, 255, 255));
            textViewReloadAmount.setBackgroundColor(Color.TRANSPARENT);
            textViewReloadAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            reloadAmountButton.addView(textViewReloadAmount);

            // ******** Bonus Amount View ********
            if (!bonusAmount.isEmpty()) {
                TextView textViewBonusAmount = new TextView(context);
                textViewBonusAmount.setText("+ " + sCurrencySymbol + bonusAmount + " FREE");
                textViewBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textViewBonusAmount.setAllCaps(false);
                textViewBonusAmount.setGravity(Gravity.CENTER);
                textViewBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textViewBonusAmount.setTextSize(11.0f);
                textViewBonusAmount.setTextColor(Color.rgb(255, 255, 255));
                textViewBonusAmount.setBackgroundColor(Color.TRANSPARENT);
                textViewBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                reloadAmountButton.addView(textViewBonusAmount);
            }

            reloadButtonContainer.addView(reloadAmountButton);
        }
        // The saved offset is restored right after the rebuild, while the new buttons are in
        // place.
        reloadButtonScrollview.setScrollX(currentScrollX);

        // Yellow marks the prompt when nothing is chosen, and white marks a chosen amount.
        int paymentAmountTextColor = ((selectedReloadAmount != null) ? Color.rgb(255,255,255) : Color.rgb(255,255,0));
        String sReloadAmount = "Select reload amount above";
        if (selectedReloadAmount != null) {
            if (selectedBonusAmount.isEmpty()) {
                sReloadAmount = sCurrencySymbol + selectedReloadAmount.replace(".00", "");
            }
            else {
                // With amount "25.00", bonus "5" and symbol "$" this gives "$25 (+ $5 FREE)". The
                // bonus text is shown as stored, without the ".00" stripping.
                sReloadAmount = sCurrencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + sCurrencySymbol + selectedBonusAmount + " FREE)";
            }
        }
        paymentAmount.setText(sReloadAmount);
        paymentAmount.setTextColor(paymentAmountTextColor);

        // Enabled state and background both come from the selection check made at the top of the
        // method, so they always agree.
        selectPaymentMethodButton.setEnabled(selectPaymentButtonEnabled);
        selectPaymentMethodButton.setBackground(selectPaymentButtonBackground);
    }

    //  ********** END:  CUSTOM METHODS **********
}
