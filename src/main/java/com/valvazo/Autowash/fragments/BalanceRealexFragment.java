/*
 * Shows the balance of a virtual card and lets a logged-in user pick a reload amount, then hands
 * the amount to a hosted payment page fragment. onViewCreated checks a login flag in shared
 * preferences. When logged out, it redirects to an account overview fragment and passes the
 * requested screen's details. When logged in, it binds the views, loads a background image and
 * starts entry animations. Each onStart registers a receiver, clears the selection and asks the
 * host activity for fresh app content; refreshView rebuilds the reload buttons from that content.
 * The two selection fields are shared by the button listeners, refreshView and the pay button
 * listener.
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

public class BalanceRealexFragment extends Fragment {

    /**
     * Set by either onAttach overload and cleared in onDetach; refreshView uses it for the dialog,
     * the dynamic buttons and the animations, so those must run only while attached.
     */
    Context context;
    /**
     * A new receiver is created and registered in each onStart and unregistered in onStop, so this
     * always holds the most recent registration.
     */
    BroadcastReceiver broadcastReceiver;

    /**
     * The view fields below are bound only in the logged-in branch of onViewCreated, which
     * refreshView relies on.
     */
    FrameLayout frameLayout;
    TextView virtualCardBalance;
    HorizontalScrollView reloadButtonScrollview;
    LinearLayout reloadButtonContainer;

    TextView paymentAmount;
    Button payButton;

    /**
     * Null means no amount is selected; this disables the pay button and shows the prompt text in
     * refreshView.
     */
    String selectedReloadAmount = null;
    /**
     * An empty string means the selected amount has no bonus; it is never null, so isEmpty checks
     * on it are direct.
     */
    String selectedBonusAmount = "";

    @Override
    public void onAttach(Context context) {
        // Both overloads route to onAttachToContext, so the context field is set whichever attach
        // callback the platform calls.
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside BalanceRealexFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    /**
     * Calling this twice during one attach only reassigns the same object.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceRealexFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexFragment onCreateView...");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_realex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside BalanceRealexFragment onViewCreated...");

        try {

            // The same preference file and login key are read again in onStart and refreshView, so
            // all three see one login state.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean isUserLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            //Get pre-login info
            String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            // getArguments must be non-null and should carry these keys; a missing boolean key
            // reads as false.
            String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // Logged-out users never get their views bound here; the remaining setup only runs in
            // the else branch.
            if (isUserLoggedIn == false) {

                // Carries the requested fragment id, title and back-button flag to the account
                // screens as strings. The flag is encoded as Y or N because the map holds only
                // strings.
                HashMap<String, String> parametersMap = new HashMap<>();
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));

                //Set up AccountOverview form
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                // The embedded line breaks control how the description wraps on the overview
                // screen.
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");

                //Set up AccountSignUp form
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                // Text shown on the sign-up form that the overview screen leads to.
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");

                //Set up AccountSignIn form
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
            }
            else {

                //Set background image
                String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // This ImageView is never added to the layout; it only serves as a Picasso target
                // so the loaded drawable can be copied onto the frame layout.
                final ImageView backgroundImage = new ImageView(view.getContext());
                // Assigned before the load starts because the callback below runs later and reads
                // this field.
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_realex_container);
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Runs when the download finishes, after onViewCreated has returned.
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        // optJSONObject and optString give an empty string when the flag is
                        // absent, which is then handled as the blur case.
                        String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // The condition reduces to non-empty and not Y. For example, N gives a
                        // plain background, while Y or an absent flag falls to the blur branch.
                        if (sViewBackgroundImageBlur.isEmpty() == false && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y")) ) {
                            frameLayout.setBackground(backgroundImage.getDrawable());

                        }
                        else {
                            try {
                                // Scales to a quarter, blurs, then scales back up by four. A
                                // 1000x800 image goes to 250x200 for the blur and returns to
                                // 1000x800. A 1001-pixel width truncates to 250 and comes back as
                                // 1000.
                                Bitmap bitmap = ((BitmapDrawable) backgroundImage.getDrawable()).getBitmap();
                                // Blurring the small copy costs less work than blurring the full
                                // image; filter false scales without smoothing.
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                                bitmap = AppManager.getInstance().blurImage(bitmap);
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 4.0), (int)(bitmap.getHeight() * 4.0), false);

                                // The blurred bitmap replaces the target's drawable so the next
                                // line copies the blurred version.
                                backgroundImage.setImageBitmap(bitmap);
                                frameLayout.setBackground(backgroundImage.getDrawable());

                            } catch (OutOfMemoryError exception) {
                                // Falls back to the unblurred image rather than leaving the frame
                                // without a background.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                    }
                    @Override
                    public void onError() {
                        // On failure the frame keeps whatever background the layout gives it.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                //Set virtual card name
                String sVirtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                // getString above throws JSONException when the balance object or name is missing,
                // and that skips the remaining setup.
                TextView virtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);
                virtualCardName.setText(sVirtualCardName);

                //Get virtual card balance and reload button components
                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);
                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

                // refreshView updates these two views on every redraw, using the current
                // selection.
                paymentAmount = (TextView) view.findViewById(R.id.text_balance_realex_payment_amount);
                payButton = (Button) view.findViewById(R.id.button_balance_realex_pay);

                //Set pay button on click listener
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        // Plays the click sound explicitly because this listener does its own
                        // handling.
                        button.playSoundEffect(SoundEffectConstants.CLICK);

                        // Defaults to "0" when nothing is picked, although refreshView keeps the
                        // button disabled in that case.
                        String sReloadAmount = "0";
                        if (selectedReloadAmount != null) {
                            sReloadAmount = selectedReloadAmount;
                        }

                        String sBonusAmount = "0";
                        // An empty bonus is sent as "0" so the next fragment always gets a number
                        // string.
                        if (selectedBonusAmount.isEmpty() == false) {
                            sBonusAmount = selectedBonusAmount;
                        }

                        // The payment fragment reads the reload and bonus amounts under these
                        // keys.
                        HashMap<String, String> parametersMap = new HashMap<String, String>();
                        parametersMap.put("com.valvazo.Autowash.KEY_BALANCE_RELOAD_AMOUNT", sReloadAmount);
                        parametersMap.put("com.valvazo.Autowash.KEY_BALANCE_RELOAD_BONUS_AMOUNT", sBonusAmount);

                        ((TabsActivity)getActivity()).displayFragment("BalanceRealexHostedPaymentPage", "", false, parametersMap);
                    }
                });

                //Load animations
                Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                // Uses the context captured in onAttach; the animations are loaded on each view
                // creation.
                Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                //Get components to which to apply animations
                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
                RelativeLayout bottomContainer = (RelativeLayout) view.findViewById(R.id.balance_realex_bottom_container);

                TextView callToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

                //Apply animations to components
                virtualCardContainer.startAnimation(slideInTopFadeInAnimation);
                // One Animation instance drives both views, so they slide in together with the
                // same timing.
                callToAction.startAnimation(slideInLeftFadeInAnimation);
                reloadButtonScrollview.startAnimation(slideInLeftFadeInAnimation);
                bottomContainer.startAnimation(slideInBottomFadeInAnimation);
            }
        }
        catch (JSONException exception) {
            // Reached when a required content key is missing; the views after the failing call
            // stay unbound.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside BalanceRealexFragment onStart...");
        super.onStart();

        //Set up intent filter and broadcast receiver
        IntentFilter filter = new IntentFilter();
        // Must match the action checked in the receiver; other broadcasts never reach it.
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        // Registered before getAppContent so a quick reply is not missed.
        broadcastReceiver = new BalanceRealexFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);

        //Reset for re-display
        selectedReloadAmount = null;
        // Each return to the screen starts with no selection, so the pay button starts disabled.
        selectedBonusAmount = "";

        //Get app content from Server to refresh virtual card balance
        ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");

        //Refresh view
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
        // Draws at once from the cached content; the receiver redraws when the refreshed content
        // arrives.
        if (isUserLoggedIn) {
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside BalanceRealexFragment onStop...");
        super.onStop();
        // Pairs with the registration in onStart; onStop must not run without a preceding onStart.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside BalanceRealexFragment onDetach...");
        super.onDetach();
        // Cleared so the detached activity is no longer held; refreshView needs this set.
        context = null;
    }

    /**
     * The annotation covers the two-argument getDrawable calls, which are only reached when the
     * runtime checks find API 21 or higher.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // An absent symbol yields an empty string, so amounts then show as bare numbers.
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);
        String sDownloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // The alert shows once per install. It needs a positive credit, such as "5", and the
        // stored flag still false; the flag is set right after show.
        if (sDownloadCredit.isEmpty() == false && Double.valueOf(sDownloadCredit) > 0 && downloadCreditAlertDisplayed == false) {
            String sFirstName = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");
            // Without a stored first name the title is just "Congratulations!".
            String sAlertTitle = (sFirstName.isEmpty() ? "Congratulations!" : "Congratulations, " + sFirstName + "!");
            String sVirtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            String sAlertMessage = "You just earned a FREE " + sCurrencySymbol + sDownloadCredit + " credit on your " + sVirtualCardName + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(sAlertTitle);
            alertDialog.setMessage(sAlertMessage);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
            );
            alertDialog.show();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.valvazo.Autowash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit writes synchronously, so the flag is stored before the next refresh checks
            // it.
            editor.commit();
        }

        String sVirtualCardBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance text is shown as the server sent it, with only the symbol prefixed.
        virtualCardBalance.setText(sCurrencySymbol + sVirtualCardBalance);

        // The buttons are rebuilt on every refresh, so the scroll position is saved here and
        // restored after rebuilding.
        int currentScrollX = reloadButtonScrollview.getScrollX();
        reloadButtonContainer.removeAllViews();

        // Padding and margins are converted from dp, while the 300 width below is in raw pixels.
        int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        int leftRightMarginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);

        String sReloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        // Collapses doubled or tripled commas, so "10,,20" splits into "10" and "20" with no empty
        // entry.
        sReloadAmounts = sReloadAmounts.replace(",,,", ",");
        sReloadAmounts = sReloadAmounts.replace(",,", ",");
        final String[] reloadAmounts = sReloadAmounts.split(",");
        // Each entry is an amount with an optional "+bonus" suffix, for example "20.00+5".
        for (final String reloadAmountExpression : reloadAmounts) {

            String bonusAmount = "";
            // The bonus is the text after the last plus: "20+5" gives bonus "5", while "20+"
            // leaves the bonus empty.
            if (reloadAmountExpression.lastIndexOf("+") >= 0 && reloadAmountExpression.lastIndexOf("+") + 1 < reloadAmountExpression.length()) {
                bonusAmount = reloadAmountExpression.substring(reloadAmountExpression.lastIndexOf("+") + 1);
            }

            String reloadAmount = reloadAmountExpression;
            // The reload amount is the text before the first plus. "20+5+1" gives reload "20" and
            // bonus "1".
            if (reloadAmountExpression.indexOf("+") >= 0) {
                reloadAmount = reloadAmountExpression.substring(0, reloadAmountExpression.indexOf("+"));
            }

            final LinearLayout reloadAmountButton = new LinearLayout(context);
            reloadAmountButton.setOrientation(LinearLayout.VERTICAL);

            Drawable reloadAmountButtonBackground;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            }
            else {
                reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            // Selection is matched by the amount string, so entries that share an amount are
            // highlighted together.
            if (selectedReloadAmount != null && reloadAmount.equals(selectedReloadAmount)) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                }
                else {
                    reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // The weight is 1, so the buttons share any extra width when they do not fill the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            layoutParams.setMargins(leftRightMarginPixels, 0, leftRightMarginPixels, 0);
            reloadAmountButton.setLayoutParams(layoutParams);

            reloadAmountButton.setBackground(reloadAmountButtonBackground);
            reloadAmountButton.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
            reloadAmountButton.setClickable(true);
            reloadAmountButton.setGravity(Gravity.CENTER);

            // Final copies let the listener capture this entry's values.
            final String sClickReloadAmount = reloadAmount;
            final String sClickBonusAmount = bonusAmount;
            reloadAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    Log.i("INFO", "Selected Reload Amount [" + sClickReloadAmount + "], Bonus Amount [" + sClickBonusAmount + "]");
                    selectedReloadAmount = sClickReloadAmount;
                    selectedBonusAmount = sClickBonusAmount;
                    // Redraws the highlight, the payment text and the pay button from the new
                    // selection; no new content is fetched.
                    refreshView();
                }
            });

            //Set up textViewReloadAmount Properties
            TextView textViewReloadAmount = new TextView(context);
            // Drops ".00", so "25.00" is shown after the symbol as "25".
            textViewReloadAmount.setText(sCurrencySymbol + reloadAmount.replace(".00", ""));
            textViewReloadAmount.setPadding(0, 0, 0, 0);
            textViewReloadAmount.setAllCaps(false);
            textViewReloadAmount.setGravity(Gravity.CENTER);
            textViewReloadAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textViewReloadAmount.setTextSize(18.0f);
            textViewReloadAmount.setTextColor(Color.rgb(255, 255, 255));
            textViewReloadAmount.setBackgroundColor(Color.TRANSPARENT);

            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            textViewReloadAmount.setLayoutParams(layoutParams2);

            //Add components to reload amount button
            reloadAmountButton.addView(textViewReloadAmount);

            // The second line appears only for entries that have a bonus.
            if (!bonusAmount.isEmpty()) {

                //Set up textViewBonusAmount Properties
                final TextView textViewBonusAmount = new TextView(context);
                textViewBonusAmount.setText("+ " + sCurrencySymbol + bonusAmount + " BONUS");
                textViewBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textViewBonusAmount.setAllCaps(false);
                textViewBonusAmount.setGravity(Gravity.CENTER);
                textViewBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textViewBonusAmount.setTextSize(11.0f);
                textViewBonusAmount.setTextColor(Color.rgb(255, 255, 255));
                textViewBonusAmount.setBackgroundColor(Color.TRANSPARENT);

                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                textViewBonusAmount.setLayoutParams(layoutParams3);

                //Add components to reload amount button
                reloadAmountButton.addView(textViewBonusAmount);
            }

            //Add reload amount button to reload button container
            reloadButtonContainer.addView(reloadAmountButton);
        }

        // Restores the position saved before the buttons were removed.
        reloadButtonScrollview.setScrollX(currentScrollX);

        //Refresh payment amount and pay button
        int paymentAmountTextColor = Color.rgb(255, 255, 0);
        if (selectedReloadAmount != null) {
            paymentAmountTextColor = Color.rgb(255, 255, 255);
        }

        String sReloadAmount = "Select reload amount above";
        if (selectedReloadAmount != null) {
            if (selectedBonusAmount.isEmpty()) {
                sReloadAmount = sCurrencySymbol + selectedReloadAmount.replace(".00", "");
            }
            else {
                // With symbol S, reload "20.00" and bonus "5", this reads "S20 (+ S5 BONUS)".
                sReloadAmount = sCurrencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + sCurrencySymbol + selectedBonusAmount + " BONUS)";
            }
        }
        paymentAmount.setText(sReloadAmount);
        paymentAmount.setTextColor(paymentAmountTextColor);

        //Set pay button enabled/disabled
        boolean payButtonEnabled = (selectedReloadAmount != null ? true : false);

        Drawable payButtonBackground;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        }
        else {
            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        // The enabled background replaces the disabled one picked above.
        if (payButtonEnabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action);
            }
            else {
                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_car_wash_membership_action, null);
            }
        }

        payButton.setEnabled(payButtonEnabled);
        payButton.setBackground(payButtonBackground);
    }

    //Receiver
    public class BalanceRealexFragmentReceiver extends BroadcastReceiver {

        /**
         * An inner class that also holds the fragment explicitly; refreshView is called through
         * this reference.
         */
        private BalanceRealexFragment fragment = null;

        public BalanceRealexFragmentReceiver(BalanceRealexFragment theFragment) {
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "BalanceRealexFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED") == true) {
                // Only replies to the refresh requested in onStart trigger a redraw; content
                // fetched for other sources is ignored. The intent must carry extras with the
                // source key.
                if (intent.getExtras().getString("com.valvazo.Autowash.SOURCE").equals("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH")) {
                    fragment.refreshView();
                }
            }
        }
    }
}
