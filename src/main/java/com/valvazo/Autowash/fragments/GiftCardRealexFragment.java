/*
 * Shows a gift-card purchase screen to a logged-in user, or sends the user to the account overview
 * screen when the saved login flag is false. For a logged-in user, onViewCreated loads a
 * background image, optionally blurred by a config setting, wires up the recipient and payment
 * controls, and then calls refreshView. refreshView rebuilds the amount buttons from the
 * configured amount list and updates the labels and the payment button. Three instance fields hold
 * the user's choices: the confirmed recipient email, the chosen amount and its bonus. The amount
 * buttons and the recipient dialogs change these fields and call refreshView again, and the
 * payment button passes them to the hosted payment page fragment through the TabsActivity host.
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

public class GiftCardRealexFragment extends Fragment {

    /**
     * Set on attach and cleared in onDetach. refreshView, the dialogs and the animations all build
     * on it, so they must run only while the fragment is attached.
     */
    Context context;
    FrameLayout frameLayout;
    TextView recipientEmail;
    TextView paymentAmount;
    Button selectPaymentMethodButton;
    ImageView selectRecipientButton;
    HorizontalScrollView giftAmountButtonScrollview;
    LinearLayout giftAmountButtonContainer;
    /**
     * Stays null until the user presses Yes in the confirmation dialog. A non-null value is one of
     * the two conditions that enable the payment button.
     */
    String verifiedRecipientEmail = null;
    /**
     * Holds the part of a config entry before the "+", exactly as written (for example "25.00").
     * Null means no amount has been chosen yet.
     */
    String selectedGiftAmount = null;
    /**
     * An empty string, not null, means no bonus. It is always overwritten together with
     * selectedGiftAmount when an amount button is tapped.
     */
    String selectedBonusAmount = "";

    //==============================================================================
    // Fragment Lifecycle
    //==============================================================================
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        // Both attach overloads store the same reference, so context is set whichever callback the
        // platform delivers.
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardRealexFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside GiftCardRealexFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    // Called either via the new context aware option or via the deprecated method via its older callback.
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside GiftCardRealexFragment onCreate...");

    } // onCreate

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardRealexFragment onCreateView...");
        // attachToRoot is false because the returned view is added to the container by the
        // fragment framework.
        return inflater.inflate(R.layout.fragment_gift_card_realex, container, false);
    } // onCreateView

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside GiftCardRealexFragment onViewCreated...");

        try {
            // The login flag defaults to false, so a missing preference is treated as logged out.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean loggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            // The fragment must be created with an arguments bundle, because getArguments() is
            // dereferenced here without a check.
            final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // When logged out, no views are wired and the account overview fragment is shown in
            // place of this screen.
            if (!loggedIn) {

                HashMap<String, String> parametersMap = new HashMap<>();
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                // The map holds only strings, so the back-button flag is encoded as "Y" or "N".
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your eGift Account");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to send\nelectronic gift cards\nat your convenience.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your gift receipts.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto send a gift card now.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);

            } else {

                // getJSONObject and getString throw JSONException if "styles" or the URL key is
                // absent. The catch at the end then skips all remaining setup, so no controls get
                // wired.
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = ((FrameLayout)view.findViewById(R.id.fragment_gift_card_realex_container));
                // The image loads asynchronously into an ImageView that is never added to the
                // layout. Only its drawable is later copied in as the container background.
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onSuccess() {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                        // Blur when the setting is "Y" or not set at all
                        if (!sViewBackgroundImageBlur.isEmpty() && (sViewBackgroundImageBlur.isEmpty() || !sViewBackgroundImageBlur.equals("Y"))) {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        } else {
                            try {
                                // This is an alias of backgroundImage, not a copy. setImageBitmap
                                // below replaces the drawable on the same view.
                                ImageView blurredBackgroundImage = backgroundImage;
                                Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                                // Shrinking to a quarter before blurring and scaling back by 4
                                // keeps the blur work small. For example, 801x600 becomes 200x150
                                // after int truncation, then 800x600.
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 0.25), (int)(bitmap.getHeight() * 0.25), false);
                                bitmap = AppManager.getInstance().blurImage(bitmap);
                                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * 4.0), (int)(bitmap.getHeight() * 4.0), false);
                                blurredBackgroundImage.setImageBitmap(bitmap);
                                frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                            } catch (OutOfMemoryError exception) {
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        } // else (blur background image)

                    } // onSuccess

                    @Override
                    public void onError() {
                        // On failure the container keeps whatever background its layout defines.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    } // onError
                });

                String sAppName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");
                ((TextView)view.findViewById(R.id.text_gift_card_app_name)).setText(sAppName);

                giftAmountButtonScrollview = ((HorizontalScrollView)view.findViewById(R.id.gift_amount_buttons_scrollview));
                giftAmountButtonContainer = ((LinearLayout)view.findViewById(R.id.gift_amount_buttons_container));

                recipientEmail = ((TextView)view.findViewById(R.id.text_gift_card_recipient));
                // The email text and the icon next to it open the same recipient dialog.
                recipientEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enterRecipientEmailButtonPressed();
                    }
                });

                selectRecipientButton = ((ImageView)view.findViewById(R.id.img_select_recipient));
                selectRecipientButton.setColorFilter(Color.rgb(255, 255, 255));
                selectRecipientButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        enterRecipientEmailButtonPressed();
                    }
                });

                paymentAmount = ((TextView)view.findViewById(R.id.text_gift_card_realex_payment_amount));

                // Select Payment Method Button
                selectPaymentMethodButton = (Button)view.findViewById(R.id.button_gift_card_realex_select_payment_method);
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // These "0" fallbacks apply only if the handler runs without a selection.
                        // refreshView enables this button only when both a recipient and an amount
                        // are set.
                        String sGiftAmount = ((selectedGiftAmount != null) ? selectedGiftAmount : "0");
                        String bonusAmountToSend = ((selectedBonusAmount.isEmpty()) ? "0" : selectedBonusAmount);

                        HashMap<String, String> parametersMap = new HashMap<>();
                        // verifiedRecipientEmail is passed as is, so it is null if the handler
                        // runs before a recipient is confirmed.
                        parametersMap.put("com.valvazo.Autowash.KEY_GIFT_CARD_RECIPIENT_EMAIL_ADDRESS", verifiedRecipientEmail);
                        parametersMap.put("com.valvazo.Autowash.KEY_GIFT_CARD_AMOUNT", sGiftAmount);
                        parametersMap.put("com.valvazo.Autowash.KEY_GIFT_CARD_BONUS_AMOUNT", bonusAmountToSend);
                        ((TabsActivity)getActivity()).displayFragment("GiftCardRealexHostedPaymentPage", "Payment Details", true, parametersMap);
                    }
                });

                // This must come after all the view fields above are assigned, because refreshView
                // dereferences each of them.
                refreshView();

                Animation slideInTopFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation slideInLeftFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation slideInBottomFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout giftCardContainer = (RelativeLayout)view.findViewById(R.id.gift_card_container);
                RelativeLayout bottomContainer = (RelativeLayout)view.findViewById(R.id.gift_card_realex_bottom_container);
                TextView callToAction = (TextView)view.findViewById(R.id.text_gift_card_call_to_action);

                giftCardContainer.startAnimation(slideInTopFadeInAnimation);
                callToAction.startAnimation(slideInLeftFadeInAnimation);
                // One Animation instance is started on both the call-to-action text and the amount
                // scroll view, so they slide in together.
                giftAmountButtonScrollview.startAnimation(slideInLeftFadeInAnimation);
                bottomContainer.startAnimation(slideInBottomFadeInAnimation);

            } // else (logged in)

        } catch (JSONException exception) {
            // Only the JSON lookups at the start of the logged-in branch can throw here. The other
            // config reads use opt methods, which do not throw.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }

    } // onViewCreated

    @Override
    public void onStart() {
        Log.i("INFO", "Inside GiftCardRealexFragment onStart...");
        super.onStart();
    } // onStart

    @Override
    public void onStop() {
        Log.i("INFO", "Inside GiftCardRealexFragment onStop...");
        super.onStop();
    } // onStop

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside GiftCardRealexFragment onDetach...");
        super.onDetach();
        // Nulling the reference after detach keeps the fragment from holding on to the host
        // activity.
        context = null;
    } // onDetach

    //==============================================================================
    // Private Methods
    //==============================================================================
    @TargetApi(21)
    private void refreshView() {
        // Recomputes the whole screen from the three selection fields. Calling it again after any
        // change is how the UI stays in step with the state.
        Log.i("INFO", "Refresh View..." );

        // A missing recipient shows a prompt in yellow, and a confirmed one shows the address in
        // white.
        String sRecipientEmail = ((verifiedRecipientEmail != null) ? verifiedRecipientEmail : "Enter gift recipient email");
        int recipientEmailTextColor = ((verifiedRecipientEmail != null) ? Color.rgb(255, 255, 255) : Color.rgb(255,255,0));
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        // The payment button is enabled only when both a recipient and an amount are chosen. The
        // bonus plays no part in this.
        boolean selectPaymentButtonEnabled = ((verifiedRecipientEmail != null) && (selectedGiftAmount != null));
        Drawable selectPaymentButtonBackground;

        // The two-argument getDrawable is used on API 21 and above. Older versions fall back to
        // the deprecated one-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }

        if (selectPaymentButtonEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                selectPaymentButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        recipientEmail.setText(sRecipientEmail);
        recipientEmail.setTextColor(recipientEmailTextColor);

        // The scroll offset is saved before the buttons are removed and restored after they are
        // rebuilt, so tapping an amount does not jump the list back to the start.
        int currentScrollX = giftAmountButtonScrollview.getScrollX();

        giftAmountButtonContainer.removeAllViews();

        // Padding and margins are converted from dp so they scale with screen density.
        int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        int leftRightMarginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);

        String sGiftCardAmounts = AppManager.getInstance().appContent.optJSONObject("giftcard").optString("giftCardAmounts");
        // These replacements collapse runs of commas before splitting. For example, "10,,,20"
        // becomes "10,20", so no empty entry is produced for that run.
        sGiftCardAmounts = sGiftCardAmounts.replace(",,,", ",");
        sGiftCardAmounts = sGiftCardAmounts.replace(",,", ",");
        String[] giftCardAmounts = sGiftCardAmounts.split(",");
        for (String giftCardAmountExpression : giftCardAmounts) {

            String bonusAmount = "";
            // A bonus is read only if a "+" exists and is not the last character. For example,
            // "25.00+5" gives bonus "5", while "25.00+" gives no bonus.
            if ((giftCardAmountExpression.lastIndexOf("+") >= 0) && ((giftCardAmountExpression.lastIndexOf("+") + 1) < giftCardAmountExpression.length())) {
                bonusAmount = giftCardAmountExpression.substring(giftCardAmountExpression.lastIndexOf("+") + 1);
            }

            // The amount is the text before the first "+", or the whole entry when there is none.
            // For example, "25.00+5" gives "25.00".
            String giftCardAmount = ((giftCardAmountExpression.indexOf("+") >= 0) ? giftCardAmountExpression.substring(0, giftCardAmountExpression.indexOf("+")) : giftCardAmountExpression);

            LinearLayout giftAmountButton = new LinearLayout(context);
            giftAmountButton.setOrientation(LinearLayout.VERTICAL);

            Drawable giftAmountButtonBackground;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            } else {
                giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            // Highlighting compares only the base amount string. Two entries with the same amount
            // but different bonuses would both appear selected.
            if ((selectedGiftAmount != null) && (giftCardAmount.equals(selectedGiftAmount))) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                    giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                } else {
                    giftAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // The width of 300 is in raw pixels. The margins, by contrast, are the dp-converted
            // values computed above.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
            layoutParams.setMargins(leftRightMarginPixels, 0, leftRightMarginPixels, 0);
            giftAmountButton.setLayoutParams(layoutParams);
            giftAmountButton.setBackground(giftAmountButtonBackground);
            giftAmountButton.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
            giftAmountButton.setClickable(true);
            giftAmountButton.setGravity(Gravity.CENTER);

            // Final copies are captured by the click listener, so each button remembers its own
            // amount and bonus.
            final String selectedAmount = giftCardAmount;
            final String selectedBonus = bonusAmount;
            giftAmountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Gift Amount [" + selectedAmount + "], Bonus Amount [" + selectedBonus + "]");
                    // Amount and bonus are always replaced together, so choosing an entry without
                    // a bonus clears any earlier bonus.
                    selectedGiftAmount = selectedAmount;
                    selectedBonusAmount = selectedBonus;
                    refreshView();
                }
            });

            TextView textViewGiftAmount = new TextView(context);
            // Every ".00" is removed. For example, "100.00" is shown as the currency symbol
            // followed by "100", while "25.50" is kept unchanged.
            textViewGiftAmount.setText(sCurrencySymbol + giftCardAmount.replace(".00", ""));
            textViewGiftAmount.setPadding(0, 0, 0, 0);
            textViewGiftAmount.setAllCaps(false);
            textViewGiftAmount.setGravity(Gravity.CENTER);
            textViewGiftAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textViewGiftAmount.setTextSize(18);
            textViewGiftAmount.setTextColor(Color.rgb(255, 255, 255));
            textViewGiftAmount.setBackgroundColor(0);
            textViewGiftAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            giftAmountButton.addView(textViewGiftAmount);

            // The second line appears only for entries that have a bonus after the "+".
            if (!bonusAmount.isEmpty()) {
                TextView textViewBonusAmount = new TextView(context);
                textViewBonusAmount.setText("+ " + sCurrencySymbol + bonusAmount + " FREE");
                textViewBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textViewBonusAmount.setAllCaps(false);
                textViewBonusAmount.setGravity(Gravity.CENTER);
                textViewBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textViewBonusAmount.setTextSize(11);
                textViewBonusAmount.setTextColor(Color.rgb(255, 255, 255));
                textViewBonusAmount.setBackgroundColor(0);
                textViewBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                giftAmountButton.addView(textViewBonusAmount);
            }

            giftAmountButtonContainer.addView(giftAmountButton);

        } // for

        int paymentAmountTextColor = ((selectedGiftAmount != null) ? Color.rgb(255, 255, 255) : Color.rgb(255,255,0));

        // For example, amount "25.00" with bonus "5" shows the symbol and 25, then "(+ " with the
        // symbol, 5 and " FREE for You!)". Without a bonus, only the symbol and 25 are shown.
        String sGiftAmount = "Select gift amount above";
        if (selectedGiftAmount != null) {
            if (selectedBonusAmount.isEmpty()) {
                sGiftAmount = sCurrencySymbol + selectedGiftAmount.replace(".00", "");
            } else {
                sGiftAmount = sCurrencySymbol + selectedGiftAmount.replace(".00", "") + " (+ " + sCurrencySymbol + selectedBonusAmount + " FREE for You!)";
            }
        }

        // The offset is restored here, after the new children are added, so the scroll view has
        // content to scroll.
        giftAmountButtonScrollview.setScrollX(currentScrollX);
        paymentAmount.setText(sGiftAmount);
        paymentAmount.setTextColor(paymentAmountTextColor);
        selectPaymentMethodButton.setEnabled(selectPaymentButtonEnabled);
        selectPaymentMethodButton.setBackground(selectPaymentButtonBackground);

    } // refreshView

    /**
     * Opens an input dialog pre-filled with any confirmed email. The email is saved only after a
     * second confirmation dialog, so canceling at any step leaves verifiedRecipientEmail
     * unchanged.
     */
    private void enterRecipientEmailButtonPressed() {
        Log.i("INFO", "Enter Recipient Email Button Pressed" );
        // getView() must be non-null here, which holds while the fragment's view exists.
        getView().playSoundEffect(SoundEffectConstants.CLICK);

        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // The layout is inflated with a null parent because AlertDialog supplies its own container
        // through setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_gift_card_recipient, null);
        alertDialog.setView(dialogView);

        final EditText recipientEmailInput = (EditText)dialogView.findViewById(R.id.input_gift_card_recipient_email);
        if (verifiedRecipientEmail != null) {
            recipientEmailInput.setText(verifiedRecipientEmail);
        }

        Button cancelButton = (Button)dialogView.findViewById(R.id.button_gift_card_recipient_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("INFO", "Pressed Cancel" );
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Cancel closes only the input dialog. The stored email and the screen stay as
                // they were.
                alertDialog.dismiss();
            }
        });

        Button doneButton = (Button)dialogView.findViewById(R.id.button_gift_card_recipient_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are trimmed, so an input of only spaces counts as empty.
                final String sRecipientEmail = recipientEmailInput.getText().toString().trim();
                Log.i("INFO", "Pressed Done... Recipient Email [" + sRecipientEmail + "]" );
                view.playSoundEffect(SoundEffectConstants.CLICK);

                // Validation is delegated to the host activity, which must be a BaseActivity. On
                // failure the input dialog stays open under the error alert.
                if (sRecipientEmail.isEmpty() || !((BaseActivity)getActivity()).isValidEmail(sRecipientEmail)) {
                    displayInvalidRecipientEmailAlert();
                    return;
                }

                AlertDialog confirmationDialog = new AlertDialog.Builder(context).create();
                confirmationDialog.setTitle("Is This Email Correct?");
                confirmationDialog.setMessage("Please confirm that\n\n\"" + sRecipientEmail + "\"\n\nis the correct email address of the recipient for this eGift card, since they will receive their eGift card at this address.");
                // No closes only the confirmation, leaving the input dialog open with the typed
                // text for editing.
                confirmationDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    } // No
                });
                confirmationDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        alertDialog.dismiss();
                        // The email is stored only after both dialogs are dismissed. refreshView
                        // then updates the label and possibly enables the payment button.
                        verifiedRecipientEmail = sRecipientEmail;
                        refreshView();
                    } // Yes
                });
                confirmationDialog.show();
            }
        });

        // The input dialog is shown after all of its listeners are attached.
        alertDialog.show();

    } // enterRecipientEmailButtonPressed

    /**
     * Shows a one-button alert over the still-open input dialog. Dismissing it returns the user to
     * their typed text.
     */
    private void displayInvalidRecipientEmailAlert() {
        Log.i("INFO", "Display Invalid Recipient Email Alert" );
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Oops!");
        alertDialog.setMessage("Please be sure to enter a valid email address for the gift card recipient in order to save it.");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    } // displayInvalidRecipientEmailAlert

} // GiftCardRealexFragment
