/*
 * Lets a signed-in user pick a vending machine from the list in app content, choose a card with
 * the Stripe card widget or use one already on file, and start a purchase on that machine through
 * a web service. Users who are not logged in are sent to the account overview screen instead, and
 * none of the purchase controls are wired. Once the purchase response returns a transaction id, a
 * Timer polls a status service every 1.5 seconds and a modal dialog shows each step until a
 * terminal step stops polling. refreshView rebuilds the machine list, the card label and the
 * activate button state, and row taps, the Done button, the customer broadcast and final statuses
 * all call it. The state these methods share is selectedNayaxMachineId, nayaxTransactionId, the
 * timer and the AppManager singleton's appContent, creditDebitCard and stripeCustomer.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.view.CardInputWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Depends on onViewCreated binding the views before onStart calls refreshView; when the user is
 * logged out the views stay unbound, and onStart then skips refreshView by checking the same
 * preference flag.
 */
public class NayaxMachinesStripeFragment extends Fragment {

    // Data Collection objects
    ArrayList<NayaxMachine> nayaxMachines = new ArrayList<>();

    // Context for this fragment
    Context context;
    /**
     * Id of the machine row last tapped; the empty string means no machine is chosen, and
     * refreshView keeps the activate button disabled until it is set. The adapter compares each
     * row's id against it to place the checkmark, and notifyNayax sends it as the machine id.
     */
    String selectedNayaxMachineId = "";
    /**
     * Filled from the transactionId of a successful purchase response and posted by each status
     * poll; it keeps its last value after polling stops.
     */
    String nayaxTransactionId = "";

    // Broadcast receiver for receiving intents back to this fragment
    BroadcastReceiver broadcastReceiver;

    // Layout objects
    Button activateMachineButton;
    /**
     * Receives a fresh adapter on each refreshView call.
     */
    ListView listView;
    FrameLayout frameLayout;
    /**
     * getCard on this widget returns non-null only for a complete, valid card; that check drives
     * the Done button label, the card label, and whether the card is copied into AppManager.
     */
    CardInputWidget stripeCardInputWidget;
    /**
     * Starts hidden, is toggled by the card label and the arrow, and is hidden again by the Done
     * button.
     */
    RelativeLayout stripeCardInputWidgetContainer;
    TextView cardName;
    ImageView selectPaymentMethodButton;
    TextView stripeCardInputCompleteButton;
    /**
     * These three views live in the status dialog and are bound only when
     * displayTransactionStatusDialog runs, so the purchase and status handlers that write to them
     * depend on notifyNayax showing the dialog first.
     */
    TextView transactionStatus;
    ProgressBar progressBar;
    Button closeDialogButton;
    /**
     * Non-null only while status polling is active; setupStatusCheckTimer and stopStatusCheckTimer
     * keep that rule, so at most one poller runs.
     */
    Timer timer;

    /**
     * On newer platform levels the superclass call also invokes onAttach(Activity), so
     * onAttachToContext may run twice with the same object.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    // Deprecated, but still called on lower API levels
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    /**
     * Stores the host context used for the status dialog, the keyboard service and the list
     * adapter; onDetach clears it.
     */
    private void onAttachToContext(Context context) {
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onCreateView...");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_nayax_machines_stripe, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onViewCreated...");

        // Send the user to the account overview when not logged in, otherwise set up the view
        try {
            // Login state comes from the app-wide preferences; onStart reads the same key again to
            // decide whether to fetch the customer and refresh.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            boolean userLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
            // getArguments must be non-null here; these three values are forwarded under the
            // pre-login keys when redirecting, and the back-button flag also sets the back
            // button's visibility below.
            final String currentFragmentId = getArguments().getString("FRAGMENT_ID");
            final String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            final boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");
            // Logged-out branch: switch to the account overview screen, passing this screen's id,
            // title and back-button flag plus the texts that screen displays. No views here get
            // bound in this branch.
            if (!userLoggedIn) {
                HashMap<String, String> parametersMap = new HashMap<>();
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                // The map holds strings only, so the boolean travels encoded as Y or N.
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "In-App Payments");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so\nyour account can be secured.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your account.");
                ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);
            } else {
                // Background image
                String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");
                // Picasso loads into this ImageView, which is never added to the layout, only to
                // obtain the bitmap; the frame layout's background is then taken from its
                // drawable.
                final ImageView backgroundImage = new ImageView(view.getContext());
                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_nayax_machines_stripe_container);
                // If the load fails, onError only logs, leaving the frame layout's own background
                // in place.
                Picasso.with(view.getContext())
                        .load(backgroundImageUrl)
                        .into(backgroundImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                                // Blur the image if configured
                                final String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                                // Blur is applied when the style flag is missing or equals Y; any
                                // other value uses the image unblurred.
                                if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y"))) {
                                    try {
                                        ImageView blurredBackgroundImage = backgroundImage;
                                        // Relies on Picasso having set a BitmapDrawable on the
                                        // target view.
                                        Bitmap bitmap = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();
                                        // The bitmap is shrunk to a quarter per side before
                                        // blurring and scaled back by four afterwards, so the blur
                                        // runs on one sixteenth of the pixels; 800x600 becomes
                                        // 200x150, is blurred, then returns to 800x600. The int
                                        // casts truncate, so 801 wide becomes 200 and then 800.
                                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 0.25), (int) (bitmap.getHeight() * 0.25), false);
                                        bitmap = AppManager.getInstance().blurImage(bitmap);
                                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * 4.0), (int) (bitmap.getHeight() * 4.0), false);
                                        blurredBackgroundImage.setImageBitmap(bitmap);
                                        frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                                    } catch (OutOfMemoryError exception) {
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
                ImageView backButton = (ImageView) view.findViewById(R.id.img_nayax_machines_back_button);
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed BACK");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                    }
                });
                // Reads the same argument as currentIncludeBackButton; GONE rather than INVISIBLE,
                // so the hidden button takes no space.
                backButton.setVisibility((getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE));

                // Set up credit card info area
                cardName = (TextView) view.findViewById(R.id.text_nayax_machines_stripe_payment_method);
                // Tapping the card label or the arrow both toggle the card entry form and refresh
                // the screen.
                cardName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                // Set up select payment method arrow
                selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
                selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                // Set up the Stripe card input form
                stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
                // The entry form starts hidden each time the view is created.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);
                stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
                // Each listener event re-evaluates the Done button, so its label becomes Save Card
                // once the widget returns a complete card and reads Cancel otherwise.
                stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener() {
                    @Override
                    public void onFocusChange(String focusField) {
                        Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                        updateStripeCardInputCompleteButton();
                    }
                    @Override
                    public void onCardComplete() {
                        Log.i("INFO", "Stripe Card Number Complete");
                        updateStripeCardInputCompleteButton();
                    }
                    @Override
                    public void onExpirationComplete() {
                        Log.i("INFO", "Stripe Expiration Date Complete");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onCvcComplete() {
                        Log.i("INFO", "Stripe CVC Complete");
                        updateStripeCardInputCompleteButton();
                    }
                });
                stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
                stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed DONE for Payment Method");

                        // Close the keyboard
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        }

                        // Close the stripe card input form
                        stripeCardInputWidgetContainer.setVisibility(View.GONE);

                        // A widget card is copied into AppManager only when none is stored yet, so
                        // an earlier saved card is kept; with an incomplete card getCard is null
                        // and nothing is copied, matching the Cancel label.
                        if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) {
                            AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();
                        }

                        // refreshView then shows the card label from the widget or AppManager and
                        // may enable the activate button.
                        refreshView();
                    }
                });
                // Sets the initial Save Card or Cancel label before any widget event fires.
                updateStripeCardInputCompleteButton();

                // Set up pay button
                activateMachineButton = (Button) view.findViewById(R.id.button_activate_nayax_machine);
                activateMachineButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        Log.i("INFO", "Pressed PAY");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // Disabling at once means a second tap cannot start another purchase while
                        // one is running; refreshView later restores the Activate Machine label
                        // and recomputes the enabled state when a response or final status
                        // arrives.
                        activateMachineButton.setText("Processing...");
                        activateMachineButton.setEnabled(false);
                        notifyNayax();
                    }
                });

                // Set up list view
                listView = (ListView) view.findViewById(R.id.listview_nayax_machines);
            }

        } catch (org.json.JSONException exception) {
            // Reached when styles or viewBackgroundImageUrl is missing from app content; getString
            // throws before any controls are wired, so the remaining views stay unbound.
            Log.e("ERROR", "Exception Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    // This event is triggered soon after onCreateView()
    @Override
    public void onStart() {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onStart...");
        super.onStart();

        // Set up the Broadcast Receiver
        IntentFilter filter = new IntentFilter();
        // Only the customer-received action is handled, and the receiver turns it into a
        // refreshView call.
        filter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        // A new receiver is created on each start and unregistered in onStop, so registration
        // follows the started lifecycle.
        this.broadcastReceiver = new NayaxMachinesStripeFragmentReceiver(this);
        getActivity().registerReceiver(broadcastReceiver, filter);

        // Get Stripe customer object
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean userLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
        // Asks the activity to fetch the Stripe customer; when its broadcast arrives, the receiver
        // refreshes again so the label can change from the placeholder to the card on file.
        if (userLoggedIn) {
            ((BaseActivity) getActivity()).stripeGetCustomer();
        }

        if (userLoggedIn) {
            // Refreshes right away with whatever customer or card AppManager already holds, before
            // any fetch result arrives.
            refreshView();
        }
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onStop...");
        super.onStop();
        // Matches the registration made in onStart with the receiver created there.
        getActivity().unregisterReceiver(this.broadcastReceiver);
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside NayaxMachinesStripeFragment onDetach...");
        super.onDetach();
        context = null;
        // Stopping the timer ends polling once the fragment leaves its activity;
        // processTransactionStatusUpdate also returns early when no activity is attached.
        stopStatusCheckTimer();
    }

    /**
     * Flips the entry form: GONE becomes VISIBLE and any other visibility becomes GONE, so an
     * INVISIBLE form would also be hidden. The screen is then refreshed.
     */
    private void toggleStripeCardInputContainer() {

        final int visibilityStripeCardInputContainer = stripeCardInputWidgetContainer.getVisibility();
        stripeCardInputWidgetContainer.setVisibility(visibilityStripeCardInputContainer == View.GONE ? View.VISIBLE : View.GONE);
        refreshView();
    }

    private void updateStripeCardInputCompleteButton() {

        // A complete card gives Save Card in red; otherwise Cancel in grey.
        String buttonText = (stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel";
        final int colorInt = (stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150);
        stripeCardInputCompleteButton.setText(buttonText);
        stripeCardInputCompleteButton.setTextColor(colorInt);
    }

    // Display modal dialog for viewing the transaction status
    private void displayTransactionStatusDialog() {
        Log.i("INFO", "Display Transaction Status Dialog");

        getView().playSoundEffect(SoundEffectConstants.CLICK);
        // The dialog ignores back presses and outside taps; its Close button is the only way out
        // and stays hidden until a response or a final status reveals it.
        final AlertDialog transactionStatusDialog = new AlertDialog.Builder(context).create();
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_nayax_transaction_status, null);
        transactionStatusDialog.setView(dialogView);
        transactionStatusDialog.setCancelable(false);
        transactionStatusDialog.setCanceledOnTouchOutside(false);
        // Binding these fields is what lets the purchase and status handlers update the dialog
        // later; each call replaces them with the newest dialog's views.
        transactionStatus = (TextView) dialogView.findViewById(R.id.nayax_transaction_status_description);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_spinner_nayax_transaction_status);
        progressBar.setVisibility(View.VISIBLE);
        closeDialogButton = (Button) dialogView.findViewById(R.id.button_nayax_transaction_status_close);
        closeDialogButton.setVisibility(View.GONE);
        closeDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("INFO", "Pressed CLOSE");
                view.playSoundEffect(SoundEffectConstants.CLICK);
                transactionStatusDialog.dismiss();
            }
        });
        transactionStatusDialog.show();
    }

    /**
     * Recomputes the screen from shared state: it rebuilds the machine list from app content,
     * picks a card label, and enables the activate button only when there is both a card and a
     * selected machine. The annotation silences lint for newer-level calls, and the SDK_INT checks
     * choose the right getDrawable overload at runtime.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshView() {
        Log.i("INFO", "Refresh View...");

        // Retrieve and display nayax machine data
        nayaxMachines.clear();
        // The list is rebuilt from the nayaxmachines array on each call; optJSONArray returns null
        // when that key is absent, so the array must be present for the loop to run.
        final JSONArray jsonNayaxMachines = AppManager.getInstance().appContent.optJSONArray("nayaxmachines");
        for (int nayaxMachineIndex = 0; nayaxMachineIndex < jsonNayaxMachines.length(); nayaxMachineIndex++) {
            final JSONObject jsonNayaxMachine = jsonNayaxMachines.optJSONObject(nayaxMachineIndex);
            // Missing id or name fields become empty strings through optString.
            final String sNayaxMachineId = jsonNayaxMachine.optString("nayaxMachineId");
            final String sNayaxMachineName = jsonNayaxMachine.optString("nayaxMachineName");
            nayaxMachines.add(new NayaxMachine(sNayaxMachineId, sNayaxMachineName));
        }
        // A new adapter over the same list is set each time, which redraws every row with the
        // current selection checkmark.
        NayaxMachineArrayAdapter nayaxMachineArrayAdapter = new NayaxMachineArrayAdapter(context, R.layout.list_row_nayax_machine, nayaxMachines);
        listView.setAdapter(nayaxMachineArrayAdapter);
        nayaxMachineArrayAdapter.notifyDataSetChanged();

        // Display credit card information
        boolean validPaymentInfoOnFile = false;
        String selectedTransactionCardName = "Please select a card";
        int selectedTransactionCardColor = Color.rgb(255, 255, 0);
        // Card label priority: a complete card in the widget, then a card saved in AppManager,
        // then the customer's card on file; the yellow placeholder stays when none of these
        // applies.
        if (stripeCardInputWidget.getCard() == null && AppManager.getInstance().creditDebitCard == null) {
            if (AppManager.getInstance().stripeCustomer != null) {
                final String stripeDefaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");
                String brand = null;
                String last4 = null;
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null) {
                    JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    // Each pass records that source's brand and last4 and stops at the source
                    // whose id equals default_source; if none matches, the last source's values
                    // remain. With sources s1 Visa 4242 and s2 MasterCard 4444 and default s2, the
                    // label becomes MasterCard (**** 4444).
                    for (int i = 0; i < jsonSources.length(); i++) {
                        JSONObject jsonSource = jsonSources.optJSONObject(i);
                        brand = jsonSource.optString("brand");
                        last4 = jsonSource.optString("last4");
                        if (jsonSource.optString("id") != null && jsonSource.optString("id").equals(stripeDefaultSource)) {
                            break;
                        }
                    }
                    // optString never returns null, so this holds whenever the data array had at
                    // least one entry; an empty array leaves both values null and the placeholder
                    // in place.
                    if (brand != null && last4 != null) {
                        validPaymentInfoOnFile = true;
                        selectedTransactionCardName = brand + " (**** " + last4 + ")";
                        selectedTransactionCardColor = Color.rgb(255, 255, 255);
                    }
                }
            }
        } else {
            // Either a widget card or a saved card counts as valid payment, even when the other is
            // null.
            validPaymentInfoOnFile = true;
            if (stripeCardInputWidget.getCard() != null) {
                selectedTransactionCardName = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            } else {
                selectedTransactionCardName = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }
            selectedTransactionCardColor = Color.rgb(255, 255, 255);
        }
        cardName.setText(selectedTransactionCardName);
        cardName.setTextColor(selectedTransactionCardColor);

        boolean activateMachineButtonEnabled = false;
        Drawable activateMachineButtonDrawable;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Start from the disabled drawable; the enabled one replaces it only when the button
            // will be enabled.
            activateMachineButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
        } else {
            activateMachineButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
        }
        // Both a payment card and a selected machine are required; with no row tapped the id is
        // empty and the button stays disabled.
        if (validPaymentInfoOnFile && !selectedNayaxMachineId.equals("")) {
            activateMachineButtonEnabled = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                activateMachineButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
            } else {
                activateMachineButtonDrawable = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
            }
        }

        // Activate machine button
        activateMachineButton.setEnabled(activateMachineButtonEnabled);
        activateMachineButton.setBackground(activateMachineButtonDrawable);
        // Resetting the text here also replaces the Processing label set by the pay button.
        activateMachineButton.setText("Activate Machine");
    }

    /**
     * Only one timer exists at a time; a call while polling is already active does nothing.
     */
    private void setupStatusCheckTimer() {
        Log.i("INFO", "Setup Status Check Timer");
        if (timer == null) {
            timer = new Timer();
            final TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    getTransactionStatus();
                }
            };
            // First poll after 1500 ms, then every 1500 ms. The task runs on the Timer's own
            // thread and only queues a Volley request; Volley delivers the responses on the main
            // thread.
            timer.schedule(timerTask, 1500, 1500);
        }
    }

    private void stopStatusCheckTimer() {
        Log.i("INFO", "Stop Status Check Timer");
        if (timer != null) {
            // cancel stops future runs; clearing the field lets the next purchase create a fresh
            // timer, since a cancelled Timer cannot be scheduled again.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Maps the server's currentStep to dialog text. NOTIFY_SENT and AUTHORIZATION_RECEIVED only
     * update the text and leave polling running; the four other named steps are final, so they
     * hide the spinner, show Close, stop the timer and refresh the screen. An unrecognized or
     * missing step changes nothing, and polling continues.
     */
    private void processTransactionStatusUpdate(final JSONObject jsonResponse) {
        Log.i("INFO", "Process Transaction Status Update");
        // Returns when a poll response arrives after detach, since there is no activity to post
        // to.
        if (getActivity() == null) { return; }

        // Posting to the UI thread keeps view updates on the main thread, whichever thread
        // delivers the response.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("INFO", "UI Thread Run Method");

                String sCurrentStep = jsonResponse.optString("currentStep");
                if (sCurrentStep.equals("NOTIFY_SENT")) {
                    transactionStatus.setText("Contacting Machine...");
                } else if (sCurrentStep.equals("AUTHORIZATION_RECEIVED")) {
                    transactionStatus.setText("Please refer to the machine and select your item(s)...");
                } else if (sCurrentStep.equals("SETTLEMENT_RECEIVED")) {
                    final String sTotalAmount = jsonResponse.optString("totalAmount");
                    final String sChargeAmount = jsonResponse.optString("chargeAmount");
                    final String sAccountBalance = jsonResponse.optString("accountBalance");
                    final String sAccountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                    final String sPurchaseDescription = getPurchaseDescription(sTotalAmount, sChargeAmount, sAccountBalance, sAccountBalanceUpdated);
                    transactionStatus.setText(sPurchaseDescription);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    stopStatusCheckTimer();
                    refreshView();
                } else if (sCurrentStep.equals("CANCEL_RECEIVED")) {
                    transactionStatus.setText("Transaction cancelled...");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    stopStatusCheckTimer();
                    refreshView();
                } else if (sCurrentStep.equals("REFUND_RECEIVED")) {
                    transactionStatus.setText("Transaction refunded...");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    stopStatusCheckTimer();
                    refreshView();
                } else if (sCurrentStep.equals("SALE_RECEIVED")) {
                    final String sTotalAmount = jsonResponse.optString("totalAmount");
                    final String sChargeAmount = jsonResponse.optString("chargeAmount");
                    final String sAccountBalance = jsonResponse.optString("accountBalance");
                    final String sAccountBalanceUpdated = jsonResponse.optString("accountBalanceUpdated");
                    final String sPurchaseDescription = getPurchaseDescription(sTotalAmount, sChargeAmount, sAccountBalance, sAccountBalanceUpdated);
                    transactionStatus.setText(sPurchaseDescription);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    ((TabsActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
                    stopStatusCheckTimer();
                    refreshView();
                } else if (sCurrentStep.equals("SALE_END_NOTIFICATION_RECEIVED")) {
                    transactionStatus.setText("Thank you for your purchase!");
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    stopStatusCheckTimer();
                    refreshView();
                }
            }
        });
    }

    /**
     * Builds the final message from amounts sent as decimal strings; each one must parse, since
     * Double.valueOf throws NumberFormatException otherwise. A positive charge with a changed
     * balance reports how much balance was applied; a positive charge with an unchanged balance
     * reports only the charge; a zero or negative charge reports that the balance covered the
     * whole order.
     */
    private String getPurchaseDescription(final String sTotalAmount, final String sChargeAmount, final String sAccountBalance, final String sAccountBalanceUpdated) {
        Log.i("INFO", "Get Purchase Description... Total [" + sTotalAmount + "], Charge [" + sChargeAmount + "], Balance [" + sAccountBalance + "], Balance Updated [" + sAccountBalanceUpdated + "]");
        String sPurchaseDescription;
        // The currency symbol comes from the app section of app content, and Locale.US keeps a
        // period as the decimal separator whatever the device locale.
        final String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");
        if (Double.valueOf(sChargeAmount) > 0) {
            if (!(Double.valueOf(sAccountBalance).equals(Double.valueOf(sAccountBalanceUpdated)))) {
                // Example: balance 10, updated balance 4 and charge 6.5 give applied 6.00,
                // remaining 6.50 and new balance 4.00.
                final double accountBalanceDollarsUsed = Double.valueOf(sAccountBalance) - Double.valueOf(sAccountBalanceUpdated);
                sPurchaseDescription = "We were able to apply " + sCurrencySymbol + String.format(Locale.US, "%.2f", accountBalanceDollarsUsed) + " from your account balance to this order. The remaining payment amount is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + " and your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
            } else {
                sPurchaseDescription = "Thank you for your purchase! Total amount charged is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sChargeAmount)) + ".";
            }
        } else {
            // Example: balance 20, total 8 and updated balance 12 report that 20.00 covered the
            // 8.00 order, leaving 12.00.
            sPurchaseDescription = "Your account balance of " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalance)) + " was enough to fully cover this " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sTotalAmount)) + " order, so no additional payment is needed. Your new account balance is " + sCurrencySymbol + String.format(Locale.US, "%.2f", Double.valueOf(sAccountBalanceUpdated)) + ".";
        }
        return sPurchaseDescription;
    }

    /**
     * Starts a purchase: it shows the status dialog first so its views are bound, then posts the
     * app id, location id, user email and selected machine id as a JSON body. A successful
     * response stores the transaction id and starts polling; an error flag, a parse failure or a
     * network error shows a message and reveals Close, and refreshView restores the pay button.
     */
    private void notifyNayax() {
        Log.i("INFO", "Notify Nayax");
        displayTransactionStatusDialog();
        final SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        // Location and email default to empty strings when not stored, and are sent as they are.
        final String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");
        final String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        final String webServiceUrl = "https://carwash-service.example/ws/nayax/notifypurchase.php";

        // Define POST data to be sent to the Web Service
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationId);
        postParameters.put("email", emailAddress);
        postParameters.put("nayaxid", selectedNayaxMachineId);

        // Define a response handler that handles the response received from the server
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Notify Nayax) = [" + jsonResponse.toString() + "]");
                String sErrorMessage;
                try {
                    boolean error = jsonResponse.getBoolean("error");
                    if (error) {
                        sErrorMessage = jsonResponse.getString("errorMessage");
                        transactionStatus.setText(sErrorMessage);
                        progressBar.setVisibility(View.GONE);
                        closeDialogButton.setVisibility(View.VISIBLE);
                        refreshView();
                    } else {
                        // getString throws when transactionId is absent, which lands in the catch
                        // below and shows the generic error.
                        final String sTransactionId = jsonResponse.getString("transactionId");
                        nayaxTransactionId = sTransactionId;
                        // Polling starts only while attached; if the fragment has detached, the id
                        // is stored but nothing polls.
                        if (getActivity() != null) {
                            setupStatusCheckTimer();
                        }
                    }
                } catch (org.json.JSONException exception) {
                    Log.i("INFO", "Error Parsing JSON (Notify Nayax)... Message [" + exception.getMessage() + "]");
                    sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                    transactionStatus.setText(sErrorMessage);
                    progressBar.setVisibility(View.GONE);
                    closeDialogButton.setVisibility(View.VISIBLE);
                    refreshView();
                }
            }
        };

        // Define a response handler that handles error responses received from the server
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Notify Nayax)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : -1) + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
                String sErrorMessage = "An unexpected error occurred when attempting to activate your selected machine. Please try again or contact support if the error continues.";
                transactionStatus.setText(sErrorMessage);
                progressBar.setVisibility(View.GONE);
                closeDialogButton.setVisibility(View.VISIBLE);
                refreshView();
            }
        };

        // Invoke the Web Service
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // Caching is off, so each response comes from the server.
        httpRequest.setShouldCache(false);
        // The negative retry count means a failed request is not retried and goes straight to the
        // error listener.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /**
     * Polls the status service for the stored transaction id. Successful responses go to
     * processTransactionStatusUpdate; network errors are only logged, so the timer simply tries
     * again on its next tick.
     */
    private void getTransactionStatus() {
        Log.i("INFO", "Get Transaction Status");
        final String webServiceUrl = "https://carwash-service.example/ws/nayax/gettransactionstatus.php";

        // Define POST data to be sent to the Web Service
        Map<String, String> postParameters = new HashMap<>();
        postParameters.put("id", nayaxTransactionId);

        // Define a response handler that handles the response received from the server
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonResponse) {
                Log.i("INFO", "Web Service Response (Get Transaction Status) = [" + jsonResponse.toString() + "]");
                processTransactionStatusUpdate(jsonResponse);
            }
        };

        // Define a response handler that handles error responses received from the server
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("INFO", "Error in Web Service Response (Get Transaction Status)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + (error.networkResponse != null ? error.networkResponse.statusCode : -1) + "], Raw Data [" + (error.networkResponse != null ? new String(error.networkResponse.data) : "") + "]");
            }
        };

        // Invoke the Web Service
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, new JSONObject(postParameters), responseListener, errorListener);
        // Same cache and retry settings as the purchase call, so each tick is a single uncached
        // attempt.
        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppManager.getInstance().httpRequestQueue.add(httpRequest);
        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "], Post Parameters [" + postParameters.toString() + "]");
    }

    /*********************************************************************************************
     * Broadcast Receiver
     *********************************************************************************************/

    // This inner class provides the ability for this fragment to receive intent calls from
    // the parent activity or other fragments.
    @SuppressWarnings("WeakerAccess")
    public class NayaxMachinesStripeFragmentReceiver extends BroadcastReceiver {
        /**
         * Keeps the fragment that created it so onReceive can call that fragment's refreshView.
         */
        private NayaxMachinesStripeFragment fragment = null;
        public NayaxMachinesStripeFragmentReceiver(NayaxMachinesStripeFragment theFragment) {
            super();
            this.fragment = theFragment;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "NayaxMachinesStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");
            // Other actions are ignored; refreshView re-reads whatever Stripe customer AppManager
            // now holds.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED")) {
                this.fragment.refreshView();
            }
        }
    }

    /*********************************************************************************************
     * Array Adapter
     *********************************************************************************************/

    public class NayaxMachineArrayAdapter extends ArrayAdapter<NayaxMachine> {

        private final Context context;
        private final int resourceId;
        /**
         * The list is the fragment's nayaxMachines, which refreshView clears and refills before
         * setting a new adapter.
         */
        private final List<NayaxMachine> values;

        public NayaxMachineArrayAdapter(Context context, int resource, List<NayaxMachine> objects) {
            super(context, resource, objects);
            this.context = context;
            this.resourceId = resource;
            this.values = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row for each position rather than reusing convertView, and each row
            // gets its own click listener bound to its machine id.
            LayoutInflater layoutInflater = (LayoutInflater) AppManager.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = layoutInflater.inflate(resourceId, parent, false);
            final NayaxMachine nayaxMachine =  values.get(position);
            final String sNayaxMachineId = nayaxMachine.getNayaxMachineId();
            final String sNayaxMachineName = nayaxMachine.getNayaxMachineName();

            // Update machine name and id
            TextView machineName = (TextView) rowView.findViewById(R.id.text_nayax_machine_name);
            machineName.setText(sNayaxMachineName);
            TextView machineId = (TextView) rowView.findViewById(R.id.text_nayax_machine_id);
            machineId.setText("Nayax Machine ID - " + sNayaxMachineId);

            // Show if this nayax machine has been selected
            final int visibility = (sNayaxMachineId.equals(selectedNayaxMachineId)) ? View.VISIBLE : View.GONE;
            ImageView checkmark = (ImageView) rowView.findViewById(R.id.image_nayax_machine_selected_checkmark);
            checkmark.setVisibility(visibility);

            // Select this machine when its row is tapped
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i("INFO", "Selected Nayax Machine ID [" + sNayaxMachineId + "]");
                    // Storing the id and refreshing rebuilds the list so the checkmark moves, and
                    // enables the activate button if a card is also present.
                    selectedNayaxMachineId = sNayaxMachineId;
                    refreshView();
                }
            });

            return rowView;
        }

    }


    /*********************************************************************************************
     * Helper Classes
     *********************************************************************************************/

    public class NayaxMachine {
        /**
         * Holds the id and name read from app content; both are set once in the constructor and
         * have no setters.
         */
        private String nayaxMachineId;
        private String nayaxMachineName;
        public NayaxMachine(String nayaxMachineId, String nayaxMachineName) {
            this.nayaxMachineId = nayaxMachineId;
            this.nayaxMachineName = nayaxMachineName;
        }
        public String getNayaxMachineId() { return this.nayaxMachineId; }
        public String getNayaxMachineName() { return this.nayaxMachineName; }
    }

}
