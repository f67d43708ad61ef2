/*
 * Shows the user's stored-value balance and lets them add to it by picking a reload amount and
 * paying with a card, a saved customer source, or an Android Pay buy button. Reload choices,
 * colours and the balance come from AppManager.appContent, and the saved customer comes from
 * AppManager.stripeCustomer. Every click handler and network callback changes the shared fields
 * selectedReloadAmount, selectedBonusAmount, chargeInProgress and androidPayEnabled, then calls
 * refreshView, which rebuilds the controls from those fields. A payment runs in sequence: a source
 * or token is obtained, executeChargeAddBalance posts the charge, and on success
 * processSuccessfulPayment saves the order and asks the activity to reload app content. That
 * reload's broadcast triggers the final redraw.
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
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.BooleanResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wallet.Cart;
import com.google.android.gms.wallet.FullWallet;
import com.google.android.gms.wallet.FullWalletRequest;
import com.google.android.gms.wallet.IsReadyToPayRequest;
import com.google.android.gms.wallet.LineItem;
import com.google.android.gms.wallet.MaskedWallet;
import com.google.android.gms.wallet.MaskedWalletRequest;
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.android.gms.wallet.fragment.WalletFragment;
import com.google.android.gms.wallet.fragment.WalletFragmentInitParams;
import com.google.android.gms.wallet.fragment.WalletFragmentMode;
import com.google.android.gms.wallet.fragment.WalletFragmentOptions;
import com.google.android.gms.wallet.fragment.WalletFragmentStyle;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Token;
import com.stripe.android.net.TokenParser;
import com.stripe.android.view.CardInputWidget;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A legacy android.app.Fragment that also acts as the Google API client's connection listener.
 * Those three callbacks only log, so no payment step waits on the connection state.
 */
public class BalanceStripeFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{


    /**
     * Passed to WalletFragmentInitParams in createAndroidPayButton, so the masked-wallet result
     * returns to onActivityResult with this code. It must differ from
     * LOAD_FULL_WALLET_REQUEST_CODE so the two stages can be told apart there.
     */
    private static final int LOAD_MASKED_WALLET_REQUEST_CODE = 1000;
    /**
     * Passed to loadFullWallet in the masked-wallet branch of onActivityResult, so the second
     * stage of the Android Pay flow comes back under this code.
     */
    private static final int LOAD_FULL_WALLET_REQUEST_CODE = 1001;

    /**
     * Tag given to the WalletFragment when it is placed into android_pay_button_container.
     */
    static final String WALLET_FRAGMENT_TAG = "wallet_fragment";

    /**
     * Built in onViewCreated only for a logged-in user, so it stays null otherwise. onStart and
     * onStop check for null before connecting or disconnecting it.
     */
    GoogleApiClient googleApiClient;
    FrameLayout androidPayButtonContainer;
    /**
     * Set only by the isReadyToPay callback. When true, refreshView shows the wallet button
     * container and hides the card label, chevron and pay button. When false, the card-based
     * controls show.
     */
    boolean androidPayEnabled;

    /**
     * Created and registered in onStart and unregistered in onStop, so each start/stop pair
     * registers exactly one receiver instance.
     */
    BroadcastReceiver broadcastReceiver;

    RelativeLayout stripeCardInputWidgetContainer;
    CardInputWidget stripeCardInputWidget;
    TextView stripeCardInputCompleteButton;
    FrameLayout frameLayout;
    ImageView selectPaymentMethodButton;

    TextView virtualCardBalance;
    Button payButton;
    LinearLayout reloadButtonContainer;
    HorizontalScrollView reloadButtonScrollview;
    TextView paymentAmount;
    TextView cardTitle;
    TextView cardName;
    /**
     * Null means no amount is chosen. Otherwise it holds the entry exactly as written in the
     * reloadAmounts config, such as "10.00". Payment code turns it into cents, and refreshView
     * compares it by string equality to highlight the matching button.
     */
    String selectedReloadAmount = null;
    /**
     * An empty string means the selected entry has no bonus. The web-service calls send "0" in
     * that case.
     */
    String selectedBonusAmount = "";
    /**
     * True from a tap on the pay button until a charge callback clears it. refreshView reads it so
     * the button stays disabled and labelled "Processing..." through any redraws in between.
     */
    boolean chargeInProgress = false;


    /**
     * Set when the fragment attaches and cleared in onDetach. refreshView and the dialog helpers
     * return early when it is null, so callbacks that arrive after detaching do not build views or
     * dialogs.
     */
    Context context;

    @Override
    public void onAttach(Context c)
    {
        // The Context overload is the one newer platforms deliver. Both overloads route into
        // onAttachToContext, so context is set whichever one the platform calls.
        super.onAttach(c);
        Log.i("INFO", "Inside BalanceStripeFragment onAttach(Context)...");
        onAttachToContext(c);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity a)
    {
        // Older platform versions only call this Activity overload, so it also stores the context.
        // The Activity is itself a Context.
        super.onAttach(a);
        Log.i("INFO", "Inside BalanceStripeFragment onAttach(Activity)...");
        this.onAttachToContext(a);
    }

    private void onAttachToContext(Context contextInput)
    {

        context = contextInput;

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside BalanceStripeFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceStripeFragment onCreateView...");
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_balance_stripe, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside BalanceStripeFragment onViewCreated...");

        try
        {

            // The login flag decides which of the two branches below runs. Every later piece of
            // setup happens only on the logged-in branch.
            SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

            boolean userLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            // getArguments() must be non-null here. These three values are forwarded only when the
            // user must log in first.
            String currentFragmentID = getArguments().getString("FRAGMENT_ID");
            String currentMenuItemTitle = getArguments().getString("MENU_ITEM_TITLE");
            boolean currentIncludeBackButton = getArguments().getBoolean("INCLUDE_BACK_BUTTON");

            // If the user is not logged in, the host TabsActivity shows the account overview
            // instead. This screen's ID, title and back-button flag are passed under the pre-login
            // keys. None of the view fields below get assigned on this path, which is why onStart
            // only calls refreshView for logged-in users.
            if(!userLoggedIn)
            {

                HashMap<String, String> parametersMap = new HashMap<String, String>();
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentID);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
                // The parameter map holds strings only, so the boolean is stored as "Y" or "N".
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", (currentIncludeBackButton ? "Y" : "N"));
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Account Balance");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to make\npurchases within the app\nat your convenience.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your rewards.");

                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);

            }
            else
            {

                // Uses the production wallet environment with the light theme. The client is
                // connected in onStart and disconnected in onStop.
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wallet.API, new Wallet.WalletOptions.Builder()
                                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                                .setTheme(WalletConstants.THEME_LIGHT)
                                .build())
                        .build();

                //Check Android Pay...
                IsReadyToPayRequest request = IsReadyToPayRequest.newBuilder()
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.MASTERCARD)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.VISA)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.AMEX)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.DISCOVER)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.JCB)
                        .addAllowedCardNetwork(WalletConstants.CardNetwork.INTERAC)
                        .build();

                // The readiness check runs asynchronously. Its callback calls refreshView, which
                // uses fields such as payButton and reloadButtonContainer that are only assigned
                // further down this method, so it depends on those assignments having happened by
                // the time it runs.
                PendingResult<BooleanResult> result = Wallet.Payments.isReadyToPay(googleApiClient, request);
                result.setResultCallback(new ResultCallback<BooleanResult>()
                {
                    @Override
                    public void onResult(BooleanResult booleanResult)
                    {
                        // androidPayEnabled is reset first. A failed status, a false answer, or
                        // the config override all leave the card-based controls showing.
                        boolean androidPayDisabled = false;
                        Log.i("INFO", "Android Pay Check Complete...");
                        androidPayEnabled = false;
                        if(booleanResult.getStatus().isSuccess())
                        {
                            if (booleanResult.getValue())
                            {
                                // Even when the device can pay, the content setting
                                // styles.androidPayDisabled equal to "Y" keeps the wallet button
                                // hidden. Any other value, including an empty one, allows it.
                                String sAndroidPayDisabled = AppManager.getInstance().appContent.optJSONObject("styles").optString("androidPayDisabled");
                                if (sAndroidPayDisabled != null && "Y".equals(sAndroidPayDisabled))
                                {
                                    androidPayDisabled = true;
                                }

                                Log.i("INFO", "Android Pay is Enabled! ...Android Pay Disabled Override [" + androidPayDisabled + "]");
                                if (!androidPayDisabled)
                                {
                                    androidPayEnabled = true;
                                    // The wallet fragment is put into its container before
                                    // refreshView makes that container visible, so the user never
                                    // sees it empty.
                                    createAndroidPayButton();
                                    refreshView();
                                }
                            }
                            else
                            {
                                Log.i("INFO", "Android Pay is NOT Enabled!");
                            }
                        }
                    }
                });

                // getJSONObject and getString throw if styles or viewBackgroundImageUrl is
                // missing. That jumps to the JSONException catch at the end of this method and
                // skips all remaining setup.
                final String backgroundImageUrl = AppManager.getInstance().appContent.getJSONObject("styles").getString("viewBackgroundImageUrl");

                // This ImageView is never added to the layout. It only serves as Picasso's target,
                // and the bitmap it receives becomes the background of frameLayout.
                final ImageView backgroundImage = new ImageView(view.getContext());

                frameLayout = (FrameLayout) view.findViewById(R.id.fragment_balance_stripe_container);
                Picasso.with(view.getContext()).load(backgroundImageUrl).into(backgroundImage, new Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                        boolean applyBlur = false;

                        String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");
                        // Blur is on by default. For example, an empty value or "Y" blurs, while
                        // "N" or any other value uses the image as loaded.
                        if (sViewBackgroundImageBlur.isEmpty() || (!sViewBackgroundImageBlur.isEmpty() && sViewBackgroundImageBlur.equals("Y")))
                        {
                            applyBlur = true;
                        }

                        if (applyBlur)
                        {
                            try
                            {

                                ImageView blurredBackgroundImage = backgroundImage;

                                // Blurring a quarter-size copy and then enlarging it four times
                                // without filtering keeps the blur cheap and softens the result.
                                // For example, 1080x1920 becomes 270x480 and then 1080x1920 again.
                                // Integer truncation can lose a few pixels: a width of 1081
                                // becomes 270 and then 1080.
                                Bitmap blurredImageBitmap = ((BitmapDrawable)blurredBackgroundImage.getDrawable()).getBitmap();
                                Bitmap scaledBlurredImageBitmap;
                                scaledBlurredImageBitmap = Bitmap.createScaledBitmap(blurredImageBitmap, (int) (blurredImageBitmap.getWidth() * 0.25), (int) (blurredImageBitmap.getHeight() * 0.25), false);

                                scaledBlurredImageBitmap = AppManager.getInstance().blurImage(scaledBlurredImageBitmap);
                                scaledBlurredImageBitmap = Bitmap.createScaledBitmap(scaledBlurredImageBitmap, (int) (scaledBlurredImageBitmap.getWidth() * 4.0), (int) (scaledBlurredImageBitmap.getHeight() * 4.0), false);
                                blurredImageBitmap = scaledBlurredImageBitmap;

                                // blurredBackgroundImage refers to the same view as
                                // backgroundImage, so after this call both return the blurred
                                // drawable.
                                blurredBackgroundImage.setImageBitmap(blurredImageBitmap);

                                frameLayout.setBackground(blurredBackgroundImage.getDrawable());

                            }
                            catch(OutOfMemoryError exception)
                            {
                                // The fallback uses whatever drawable the image view holds at this
                                // point. If the error occurred before setImageBitmap, that is the
                                // unblurred download.
                                Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + exception.getMessage() + "]");
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                        }
                        else
                        {
                            frameLayout.setBackground(backgroundImage.getDrawable());
                        }
                    }

                    @Override
                    public void onError()
                    {
                        // On a failed load nothing is assigned, so the container keeps its
                        // layout-defined background.
                        Log.i("INFO", "Failed to Load Background Image with Picasso...");
                    }
                });

                RelativeLayout virtualCardContainer = (RelativeLayout) view.findViewById(R.id.virtual_card_container);
                String sVirtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
                String sVirtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");
                // The gradient is applied only when both colour strings are present and contain
                // "rgb". If either is missing, the card container keeps its layout background. The
                // 8dp corner radius is converted to pixels for the current screen.
                if (!sVirtualCardGradientTopColor.isEmpty() && sVirtualCardGradientTopColor.indexOf("rgb") >= 0 && !sVirtualCardGradientBottomColor.isEmpty() && sVirtualCardGradientBottomColor.indexOf("rgb") >= 0)
                {
                    int virtualCardGradientTopColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientTopColor);
                    int virtualCardGradientBottomColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientBottomColor);

                    int[] colors = {virtualCardGradientTopColor, virtualCardGradientBottomColor};

                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
                    gradientDrawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));
                    gradientDrawable.setShape(GradientDrawable.RECTANGLE);

                    virtualCardContainer.setBackground(gradientDrawable);
                }

                // The balance object and its virtualCardName are required here, so a missing value
                // aborts the rest of setup through the JSONException catch.
                String sVirtualCardName = AppManager.getInstance().appContent.getJSONObject("balance").getString("virtualCardName");
                TextView virtualCardName = (TextView) view.findViewById(R.id.text_virtual_card_name);
                virtualCardName.setText(sVirtualCardName);

                virtualCardBalance = (TextView) view.findViewById(R.id.text_virtual_card_balance);

                reloadButtonScrollview = (HorizontalScrollView) view.findViewById(R.id.reload_buttons_scrollview);
                reloadButtonContainer = (LinearLayout) view.findViewById(R.id.reload_buttons_container);

                paymentAmount = (TextView) view.findViewById(R.id.text_balance_stripe_payment_amount);
                cardTitle = (TextView) view.findViewById(R.id.text_balance_stripe_card_title);
                cardName = (TextView) view.findViewById(R.id.text_balance_stripe_payment_method);
                // The card label and the chevron image below have identical handlers, so tapping
                // either one opens or closes the card entry panel.
                cardName.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                selectPaymentMethodButton = (ImageView) view.findViewById(R.id.img_select_payment_method);
                // Tints the chevron white, whatever colours the drawable itself has.
                selectPaymentMethodButton.setColorFilter(Color.rgb(255, 255, 255));
                selectPaymentMethodButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed SELECT PAYMENT METHOD");
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        toggleStripeCardInputContainer();
                    }
                });

                stripeCardInputWidgetContainer = (RelativeLayout) view.findViewById(R.id.stripe_card_input_widget_container);
                // The card entry panel starts hidden and is only shown through
                // toggleStripeCardInputContainer.
                stripeCardInputWidgetContainer.setVisibility(View.GONE);

                stripeCardInputWidget = (CardInputWidget) view.findViewById(R.id.card_input_widget);
                // The widget's getCard() returns a card only once the entered fields make a valid
                // card, so every field event re-evaluates the Done button's label and colour.
                stripeCardInputWidget.setCardInputListener(new CardInputWidget.CardInputListener()
                {
                    @Override
                    public void onFocusChange(String focusField)
                    {
                        Log.i("INFO", "Stripe Focus Change on Field [" + focusField + "]");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onCardComplete()
                    {
                        Log.i("INFO", "Stripe Card Number Complete");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onExpirationComplete()
                    {
                        Log.i("INFO", "Stripe Expiration Date Complete");
                        updateStripeCardInputCompleteButton();
                    }

                    @Override
                    public void onCvcComplete()
                    {
                        Log.i("INFO", "Stripe CVC Complete");
                        updateStripeCardInputCompleteButton();
                    }
                });

                stripeCardInputCompleteButton = (TextView) view.findViewById(R.id.text_stripe_card_widget_done);
                // The Done button hides the keyboard and the panel, then redraws. If the widget
                // holds a valid card and none is stored yet, it copies the card into
                // AppManager.creditDebitCard. A card already stored is not replaced, but the
                // widget's own card still takes precedence in payment and labels while it is
                // valid.
                stripeCardInputCompleteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed DONE for Payment Method");
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                        //Close the Keyboard...
                        if(getActivity() != null && getActivity().getCurrentFocus() != null)
                        {
                            // A window token is needed to hide the soft keyboard, so this step is
                            // skipped when no view has focus.
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        }

                        stripeCardInputWidgetContainer.setVisibility(View.GONE);

                        if (stripeCardInputWidget.getCard() != null && AppManager.getInstance().creditDebitCard == null) AppManager.getInstance().creditDebitCard = stripeCardInputWidget.getCard();

                        refreshView();
                    }
                });

                // Sets the initial label. The widget starts empty, so this shows "Cancel" in grey.
                updateStripeCardInputCompleteButton();

                payButton = (Button) view.findViewById(R.id.button_balance_stripe_pay);
                payButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.i("INFO", "Pressed PAY");
                        v.playSoundEffect(SoundEffectConstants.CLICK);

                        // The button is disabled and chargeInProgress is set before any
                        // asynchronous work starts, so repeated taps cannot start a second charge.
                        // Every failure path below clears the flag and redraws to re-enable the
                        // button.
                        payButton.setText("Processing...");
                        payButton.setEnabled(false);
                        chargeInProgress = true;

                        final String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

                        String sTotalPrice = "0";
                        if (null != selectedReloadAmount) sTotalPrice = selectedReloadAmount;
                        // Converts the configured amount to cents with rounding. For example,
                        // "10.00" gives 1000 and "12.5" gives 1250. 19.99 * 100 evaluates to
                        // slightly under 1999, and Math.round still yields 1999. With no selection
                        // the string is "0", giving 0.
                        final int paymentAmountCents = (int)Math.round(Double.valueOf(sTotalPrice) * 100);

                        // Sources are tried in this order: the widget's card, then the stored
                        // AppManager.creditDebitCard, both tokenized below, then the saved
                        // customer's source ID, which is sent as-is. refreshView uses the same
                        // order when it builds the card label.
                        if (null == stripeCardInputWidget.getCard() && null == AppManager.getInstance().creditDebitCard)
                        {
                            if (AppManager.getInstance().stripeCustomer != null)
                            {
                                // default_source is used when present. Otherwise the loop leaves
                                // defaultSource set to the ID of the last saved source. For
                                // example, sources [a, b] charge "b", and an empty list keeps "".
                                String defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                                //No default source, so use the customer's saved sources...
                                if (defaultSource.isEmpty() && AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)
                                {
                                    JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                                    for (int i = 0; i < jsonSources.length(); i++)
                                    {
                                        defaultSource = jsonSources.optJSONObject(i).optString("id");
                                    }
                                }

                                executeChargeAddBalance(defaultSource, paymentAmountCents, sCurrencyCode);
                            }
                        }
                        else
                        {
                            try
                            {
                                Stripe stripe = new Stripe(context, AppManager.getInstance().getStripePublishableKey());
                                // Tokenizes the widget's card if it has one, otherwise the stored
                                // card. The callback then either charges using the token ID or
                                // reports the error and releases the pay button.
                                stripe.createToken(((null != stripeCardInputWidget.getCard()) ? stripeCardInputWidget.getCard() : AppManager.getInstance().creditDebitCard), new TokenCallback()
                                {
                                    @Override
                                    public void onSuccess(Token token)
                                    {
                                        String tokenID = token.getId();
                                        Log.i("INFO", "Got Stripe Token (PAY Button)... Token ID [" + tokenID + "]");

                                        executeChargeAddBalance(tokenID, paymentAmountCents, sCurrencyCode);

                                    }

                                    @Override
                                    public void onError(Exception error)
                                    {
                                        displayChargeProcessingError("The following error occurred when processing your payment: " + error.getLocalizedMessage() + ". Please try again or contact support if the error continues.");
                                        chargeInProgress = false;
                                        refreshView();
                                    }
                                });
                            }
                            catch(Exception e)
                            {
                                // Covers exceptions thrown synchronously while the client is built
                                // or the token request starts. They reset the same state as the
                                // asynchronous error callback.
                                displayChargeProcessingError("An unexpected error occurred when processing your payment request. Please try again or contact support if the error continues.");
                                chargeInProgress = false;
                                refreshView();
                            }
                        }
                    }
                });

                // Stays empty until createAndroidPayButton places the wallet fragment in it.
                androidPayButtonContainer = (FrameLayout) view.findViewById(R.id.android_pay_button_container);

                //Animation...
                Animation animationSlideInTopFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
                Animation animationSlideInLeftFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);
                Animation animationSlideInBottomFadeIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom_fade_in);

                RelativeLayout balanceStripeBottomContainer = (RelativeLayout) view.findViewById(R.id.balance_stripe_bottom_container);
                TextView virtualCardCallToAction = (TextView) view.findViewById(R.id.text_virtual_card_call_to_action);

                // The left-slide animation instance is started on both the call-to-action text and
                // the reload scroller, so they move together.
                virtualCardContainer.startAnimation(animationSlideInTopFadeIn);
                virtualCardCallToAction.startAnimation(animationSlideInLeftFadeIn);
                reloadButtonScrollview.startAnimation(animationSlideInLeftFadeIn);
                balanceStripeBottomContainer.startAnimation(animationSlideInBottomFadeIn);
            }
        }catch(JSONException jsonException)
        {
            // Only JSONException is caught. A missing required content key abandons the remaining
            // setup, which leaves later view fields unassigned.
            Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
        }

    }


    @Override
    public void onStart()
    {
        Log.i("INFO", "Inside BalanceStripeFragment onStart...");
        super.onStart();

        // googleApiClient is null when the user was logged out at view creation, so no connection
        // is attempted then.
        if (googleApiClient != null) googleApiClient.connect();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED");
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");
        broadcastReceiver = new BalanceStripeFragmentReceiver(this);
        // The receiver is registered on the host activity and removed in onStop. It is registered
        // before stripeGetCustomer is called, so a broadcast sent in response cannot arrive before
        // it exists.
        getActivity().registerReceiver(broadcastReceiver, intentFilter);

        boolean userLoggedIn = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);
        // Both steps require the logged-in branch of onViewCreated to have run, because
        // refreshView uses the view fields assigned only there. The host activity must be a
        // BaseActivity.
        if (userLoggedIn) ((BaseActivity) getActivity()).stripeGetCustomer();

        if (userLoggedIn) refreshView();

    }


    @Override
    public void onStop()
    {
        Log.i("INFO", "Inside BalanceStripeFragment onStop...");
        super.onStop();

        // Undoes onStart in reverse. A second unregister without a matching register would throw,
        // which is why registration happens in every onStart.
        if (googleApiClient != null) googleApiClient.disconnect();

        getActivity().unregisterReceiver(broadcastReceiver);

    }


    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside BalanceStripeFragment onDetach...");
        super.onDetach();

        // Clearing the context makes refreshView and the dialog helpers return early for callbacks
        // that arrive after detachment.
        context = null;

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        Log.i("INFO", "Inside BalanceStripeFragment (Android Pay) onActivityResult... Request Code [" + requestCode + "], Result Code [" + resultCode + "]");

        // Both Android Pay stages use the amount currently selected. The cents value is only
        // needed once the full wallet arrives.
        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");

        String sTotalPrice = "0";
        if (null != selectedReloadAmount) sTotalPrice = selectedReloadAmount;
        int paymentAmountCents = (int)Math.round(Double.valueOf(sTotalPrice) * 100);

        if (requestCode == LOAD_MASKED_WALLET_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The masked wallet provides the transaction ID that ties the full-wallet request
                // to this payment. A one-item cart is built from the selected amount, with unit
                // price and total both equal to it.
                MaskedWallet maskedWallet = data.getParcelableExtra(WalletConstants.EXTRA_MASKED_WALLET);

                String sAppName = AppManager.getInstance().appContent.optJSONObject("app").optString("appName");
                // For example, if appName is "Autowash", the line item description reads "Reload
                // Autowash Account Balance".
                String purchaseDescription = "Reload " + sAppName + " Account Balance";

                Cart.Builder cartBuilder = Cart.newBuilder();
                cartBuilder.addLineItem(LineItem.newBuilder()
                        .setCurrencyCode(sCurrencyCode)
                        .setQuantity("1")
                        .setDescription(purchaseDescription)
                        .setTotalPrice(sTotalPrice)
                        .setUnitPrice(sTotalPrice)
                        .build());
                cartBuilder.setCurrencyCode(sCurrencyCode);
                cartBuilder.setTotalPrice(sTotalPrice);

                FullWalletRequest fullWalletRequest = FullWalletRequest.newBuilder()
                        .setCart(cartBuilder.build())
                        .setGoogleTransactionId(maskedWallet.getGoogleTransactionId())
                        .build();

                Log.i("INFO", "Load Full Wallet... [" + fullWalletRequest.toString() + "]");
                // The outcome comes back through onActivityResult with
                // LOAD_FULL_WALLET_REQUEST_CODE, handled in the branch below.
                Wallet.Payments.loadFullWallet(googleApiClient, fullWalletRequest, LOAD_FULL_WALLET_REQUEST_CODE);

            } else if (resultCode == Activity.RESULT_CANCELED)
            {
                Log.i("INFO", "Load Masked Wallet... RESULT_CANCELED");

            } else if (resultCode == WalletConstants.RESULT_ERROR)
            {
                Log.i("INFO", "Load Masked Wallet... RESULT_ERROR");

                // Uses the AppManager instance as the toast context, as other calls here do,
                // instead of the fragment's attached context.
                Toast.makeText(AppManager.getInstance(), "Error Occurred, Please Retry", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == LOAD_FULL_WALLET_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The masked request asked for payment-gateway tokenization through Stripe. The
                // full wallet's token is therefore Stripe token JSON, which TokenParser turns into
                // a Token whose ID is charged like a card token.
                FullWallet fullWallet = data.getParcelableExtra(WalletConstants.EXTRA_FULL_WALLET);
                String tokenJSON = fullWallet.getPaymentMethodToken().getToken();

                Log.i("INFO", "Full Wallet... Got Token JSON");

                try
                {
                    Token token = TokenParser.parseToken(tokenJSON);
                    String tokenID = token.getId();
                    Log.i("INFO", "Got Stripe Token (Android Pay)... Token ID [" + tokenID + "]");

                    executeChargeAddBalance(tokenID, paymentAmountCents, sCurrencyCode);

                }catch(JSONException jsonException)
                {
                    // A token that cannot be parsed is only logged. No charge is attempted and no
                    // dialog is shown.
                    Log.e("ERROR", "Exception Occurred... Message [" + jsonException.getMessage() + "]");
                }

            }
        }
        else
        {
            // Request codes this fragment did not issue are passed on to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // The three connection callbacks only log. The readiness check and wallet requests do not
        // wait for them.
        Log.i("INFO", "Google API Client On Connected...");
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        Log.i("INFO", "Google API Client On Connection Suspended...");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.i("INFO", "Google API Client On Connection Failed... Error [" + connectionResult.getErrorMessage() + "]");
    }


    /**
     * Rebuilds the whole payment area from the current fields and the AppManager data: the
     * one-time credit alert, the balance text, one button per reload entry, the selected-amount
     * line, the card label, and the pay button. It runs after every selection, panel toggle, card
     * save, charge result and relevant broadcast.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void refreshView()
    {
        Log.i("INFO", "Refresh View...");
        // Callbacks can arrive after onDetach. Without context there is nothing to build views or
        // dialogs with, so the method stops.
        if (context == null) return;

        Drawable payButtonBackground;
        String cardNameText = "Please select a card";
        String payButtonText = "Pay";
        int cardNameColor = Color.rgb(255, 255, 0);
        int payButtonTextColor = Color.rgb(255, 255, 0);
        boolean enablePayButton = false;
        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        //Show download credit alert for newly downloaded apps
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        boolean downloadCreditAlertDisplayed = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", false);

        String sDownloadCredit = AppManager.getInstance().appContent.optJSONObject("balance").optString("downloadCredit");
        // The alert appears when downloadCredit parses to more than zero and the flag is not yet
        // set. For example, "5" with a symbol of "$" reads "You just earned a FREE $5 credit". A
        // blank value skips the parse entirely.
        if (!sDownloadCredit.isEmpty() && Double.valueOf(sDownloadCredit) > 0 && !downloadCreditAlertDisplayed)
        {
            String sUserFirstName = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");
            String sAlertTitle = ((sUserFirstName.isEmpty()) ? "Congratulations!" : "Congratulations, " + sUserFirstName + "!");

            String sVirtualCardName = AppManager.getInstance().appContent.optJSONObject("balance").optString("virtualCardName");
            String sAlertMessage = "You just earned a FREE " + sCurrencySymbol + sDownloadCredit + " credit on your " + sVirtualCardName + " for signing up and being a valued customer!";

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            alertDialog.setTitle(sAlertTitle);
            alertDialog.setMessage(sAlertMessage);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                                dialog.dismiss();
                        }
                    });
            alertDialog.show();

            //Set flag so the alert is only shown once...
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("com.valvazo.Autowash.KEY_DOWNLOAD_CREDIT_ALERT_DISPLAYED", true);
            // commit() writes synchronously, so a refreshView that runs straight after this
            // already sees the flag and does not show the alert twice.
            editor.commit();
        }

        //Account Balance...
        String sVirtualCardBalance = AppManager.getInstance().appContent.optJSONObject("balance").optString("balanceAmount");
        // The balance string is shown exactly as the content provides it, with the currency symbol
        // in front.
        virtualCardBalance.setText(sCurrencySymbol + sVirtualCardBalance);

        // The scroll offset is saved because every button is removed and rebuilt. It is restored
        // once the new buttons are added.
        int currentScrollX = reloadButtonScrollview.getScrollX();
        reloadButtonContainer.removeAllViews();

        int paddingPixels = AppManager.getInstance().getPixelValueFromDpValue(10);
        int leftRightMarginPixels = AppManager.getInstance().getPixelValueFromDpValue(5);

        String sBonusAmount = "";
        String sReloadAmount = "";

        // Collapses runs of commas before splitting. For example, "5,,10,,,20" becomes "5,10,20".
        // Four commas in a row reduce to two on the first pass and to one on the second. An empty
        // setting splits into one empty entry, which produces a single button showing only the
        // currency symbol.
        String sReloadAmounts = AppManager.getInstance().appContent.optJSONObject("balance").optString("reloadAmounts");
        sReloadAmounts = sReloadAmounts.replace(",,,", ",");
        sReloadAmounts = sReloadAmounts.replace(",,", ",");
        String[] reloadAmounts = sReloadAmounts.split(",");

        //Each entry is "amount" or "amount+bonus"...
        for (String reloadAmount : reloadAmounts)
        {
            // The bonus is the text after the last "+", and the amount is the text before the
            // first "+". For example, "20.00+5" gives amount "20.00" and bonus "5". "20+" gives
            // amount "20" and no bonus, and "10+2+3" gives amount "10" and bonus "3".
            if (reloadAmount.lastIndexOf("+") >= 0 && ((reloadAmount.lastIndexOf("+") + 1) < reloadAmount.length()))
            {
                sBonusAmount = reloadAmount.substring(reloadAmount.lastIndexOf("+") + 1);
            }
            else
            {
                sBonusAmount = "";
            }

            if (reloadAmount.indexOf("+") >= 0)
            {
                sReloadAmount = reloadAmount.substring(0, reloadAmount.indexOf("+"));
            }
            else
            {
                sReloadAmount = reloadAmount;
            }

            // The loop reassigns sReloadAmount and sBonusAmount, so each button's listener
            // captures its own final copies.
            final String reloadAmountCopy = sReloadAmount;
            final String bonusAmountCopy = sBonusAmount;

            LinearLayout buttonContainer = new LinearLayout(context);
            buttonContainer.setOrientation(LinearLayout.VERTICAL);

            Drawable reloadAmountButtonBackground;
            // From Lollipop on, the themed getDrawable overload is used. Earlier versions only
            // have the one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled);
            }
            else
            {
                reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_disabled, null);
            }

            String sWalletButtonColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("walletButtonColor");
            // The wallet colour tint is applied to the unselected drawable only. The selected
            // button's drawable, chosen just below, replaces it without a tint.
            if (!sWalletButtonColor.isEmpty() && sWalletButtonColor.indexOf("rgb") >= 0)
            {
                reloadAmountButtonBackground.setColorFilter(AppManager.getInstance().getColorWithRGB(sWalletButtonColor), PorterDuff.Mode.SRC_IN);
            }

            // Matching is by exact string, so a selection of "10.00" highlights only an entry
            // written "10.00" and not "10".
            if ((null != selectedReloadAmount) && sReloadAmount.equals(selectedReloadAmount))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled);
                }
                else
                {
                    reloadAmountButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_scrollview_amount_enabled, null);
                }
            }

            // The width of 300 is passed directly in pixels. The margins and padding, by contrast,
            // are converted from dp.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            params.setMargins(leftRightMarginPixels, 0, leftRightMarginPixels, 0);
            buttonContainer.setLayoutParams(params);

            buttonContainer.setBackground(reloadAmountButtonBackground);
            buttonContainer.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);

            buttonContainer.setClickable(true);
            buttonContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            // A tap stores this entry's amount and bonus as the selection and redraws, so the
            // tapped button becomes highlighted and the amount line updates.
            buttonContainer.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Log.i("INFO", "Selected Reload Amount [" + reloadAmountCopy + "], Bonus Amount [" + bonusAmountCopy + "]");

                    selectedReloadAmount = reloadAmountCopy;
                    selectedBonusAmount = bonusAmountCopy;

                    refreshView();
                }
            });

            TextView textViewReloadAmount = new TextView(context);
            // Removes the cents when they are zero. For example, "10.00" shows as "$10", while
            // "10.50" stays "$10.50".
            textViewReloadAmount.setText(sCurrencySymbol + "" + sReloadAmount.replace(".00", ""));
            textViewReloadAmount.setPadding(0, 0, 0, 0);
            textViewReloadAmount.setAllCaps(false);
            textViewReloadAmount.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            textViewReloadAmount.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            textViewReloadAmount.setTextSize(18);
            textViewReloadAmount.setTextColor(Color.rgb(255, 255, 255));
            textViewReloadAmount.setBackgroundColor(Color.TRANSPARENT);
            textViewReloadAmount.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            buttonContainer.addView(textViewReloadAmount);

            // A bonus line is only added under entries that have a "+bonus" part, such as "+ $5
            // BONUS".
            if (!sBonusAmount.isEmpty())
            {
                TextView textViewBonusAmount = new TextView(context);
                textViewBonusAmount.setText("+ " + sCurrencySymbol + "" + sBonusAmount + " BONUS");
                textViewBonusAmount.setPadding(0, AppManager.getInstance().getPixelValueFromDpValue(2), 0, 0);
                textViewBonusAmount.setAllCaps(false);
                textViewBonusAmount.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                textViewBonusAmount.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                textViewBonusAmount.setTextSize(11);
                textViewBonusAmount.setTextColor(Color.rgb(255, 255, 255));
                textViewBonusAmount.setBackgroundColor(Color.TRANSPARENT);
                textViewBonusAmount.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                buttonContainer.addView(textViewBonusAmount);
            }

            reloadButtonContainer.addView(buttonContainer);
        }

        reloadButtonScrollview.setScrollX(currentScrollX);

        // The amount line is yellow until an amount is chosen, then white.
        if (selectedReloadAmount != null) payButtonTextColor = Color.rgb(255, 255, 255);
        String reloadAmount = "Select reload amount above";
        if (null != selectedReloadAmount)
        {
            if (selectedBonusAmount.isEmpty())
            {
                reloadAmount = sCurrencySymbol + selectedReloadAmount.replace(".00", "");
            }
            else
            {
                // For example, with "20.00" and bonus "5" this shows "$20 (+ $5 BONUS)".
                reloadAmount = sCurrencySymbol + selectedReloadAmount.replace(".00", "") + " (+ " + sCurrencySymbol + selectedBonusAmount + " BONUS)";
            }
        }
        paymentAmount.setText(reloadAmount);
        paymentAmount.setTextColor(payButtonTextColor);

        // With neither the widget's card nor a stored card, the label comes from the saved
        // customer's sources. With no customer or no sources list, the label stays "Please select
        // a card" and the button stays disabled.
        if (null == stripeCardInputWidget.getCard() && null == AppManager.getInstance().creditDebitCard)
        {
            String defaultSource = "", creditDebitCardBrand = "", creditDebitCardLast4 = "";

            if (AppManager.getInstance().stripeCustomer != null)
            {
                defaultSource = AppManager.getInstance().stripeCustomer.optString("default_source");

                // These start as null so that an empty sources list leaves both null and keeps the
                // fallback label below.
                creditDebitCardBrand = null;
                creditDebitCardLast4 = null;
                if (AppManager.getInstance().stripeCustomer.optJSONObject("sources") != null && AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data") != null)
                {
                    JSONArray jsonSources = AppManager.getInstance().stripeCustomer.optJSONObject("sources").optJSONArray("data");
                    // Each pass overwrites brand and last4, and the loop stops at the source whose
                    // ID equals default_source. If none matches, the last source's details remain.
                    // For example, sources [visa 4242, amex 0005] with default_source matching
                    // visa shows "Visa (**** 4242)".
                    for (int i = 0; i < jsonSources.length(); i++)
                    {
                        JSONObject jsonSource = jsonSources.optJSONObject(i);
                        creditDebitCardBrand = jsonSource.optString("brand");
                        creditDebitCardLast4 = jsonSource.optString("last4");

                        if (jsonSource.optString("id") != null && jsonSource.optString("id").equals(defaultSource))
                        {
                            break;
                        }
                    }

                    if (null != creditDebitCardBrand && null != creditDebitCardLast4)
                    {
                        cardNameText = creditDebitCardBrand + " (**** " + creditDebitCardLast4 + ")";
                        payButtonText = "Pay with " + cardNameText;
                        cardNameColor = Color.rgb(255, 255, 255);

                        // A known card alone does not enable paying: an amount must also be
                        // selected.
                        if (null != selectedReloadAmount)
                        {
                            enablePayButton = true;

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            {
                                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                            }
                            else
                            {
                                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                            }
                        }
                        else
                        {
                            enablePayButton = false;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            {
                                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                            }
                            else
                            {
                                payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                            }
                        }
                    }
                    else
                    {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        {
                            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                        }
                        else
                        {
                            payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                        }
                    }
                }
                else
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    {
                        payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                    }
                    else
                    {
                        payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                    }
                }
            }
            else
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                }
                else
                {
                    payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }
            }
        }
        else
        {
            // The widget's valid card wins over the stored card, the same order the pay button
            // uses.
            if (null != stripeCardInputWidget.getCard())
            {
                cardNameText = stripeCardInputWidget.getCard().getBrand() + " (**** " + stripeCardInputWidget.getCard().getLast4() + ")";
            }
            else
            {
                cardNameText = AppManager.getInstance().creditDebitCard.getBrand() + " (**** " + AppManager.getInstance().creditDebitCard.getLast4() + ")";
            }

            payButtonText = "Pay with " + cardNameText;
            cardNameColor = Color.rgb(255, 255, 255);

            if (null != selectedReloadAmount)
            {
                enablePayButton = true;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled);
                }
                else
                {
                    payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_enabled, null);
                }
            }
            else
            {
                enablePayButton = false;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                {
                    payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
                }
                else
                {
                    payButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
                }
            }
        }

        cardName.setText(cardNameText);
        cardName.setTextColor(cardNameColor);

        // In Android Pay mode only visibility changes. The pay button's text, enabled state and
        // background are left as they were, since it is hidden.
        if(androidPayEnabled)
        {
            androidPayButtonContainer.setVisibility(View.VISIBLE);
            payButton.setVisibility(View.GONE);
            cardTitle.setVisibility(View.GONE);
            cardName.setVisibility(View.GONE);
            selectPaymentMethodButton.setVisibility(View.GONE);
        }
        else
        {
            androidPayButtonContainer.setVisibility(View.GONE);
            payButton.setVisibility(View.VISIBLE);
            cardTitle.setVisibility(View.VISIBLE);
            cardName.setVisibility(View.VISIBLE);
            selectPaymentMethodButton.setVisibility(View.VISIBLE);
            // chargeInProgress overrides the computed label and enabled state, so a redraw during
            // a charge cannot re-enable the button.
            payButton.setText(chargeInProgress ? "Processing..." : payButtonText);
            payButton.setEnabled(enablePayButton && !chargeInProgress);
            payButton.setBackground(payButtonBackground);
        }

    }

    /**
     * Only GONE counts as closed. Any other visibility, including INVISIBLE, is treated as open
     * and becomes GONE.
     */
    private void toggleStripeCardInputContainer()
    {
        int visibility = View.GONE;
        int currentVisibilityCardInputWidget = stripeCardInputWidgetContainer.getVisibility();
        if (currentVisibilityCardInputWidget == View.GONE)
        {
            visibility = View.VISIBLE;
        }

        stripeCardInputWidgetContainer.setVisibility(visibility);

        // Redraws after toggling so the card label and pay button reflect any card entered while
        // the panel was open.
        refreshView();
    }


    private void updateStripeCardInputCompleteButton()
    {
        // Both values depend on getCard() being non-null: "Save Card" in red when the widget holds
        // a valid card, "Cancel" in grey otherwise. The click handler is the same in both cases.
        String stripeCardInputCompleteButtonText = ((stripeCardInputWidget.getCard() != null) ? "Save Card" : "Cancel");
        int stripeCardInputCompleteButtonColor = ((stripeCardInputWidget.getCard() != null) ? Color.rgb(170, 0, 0) : Color.rgb(150, 150, 150));

        stripeCardInputCompleteButton.setText(stripeCardInputCompleteButtonText);
        stripeCardInputCompleteButton.setTextColor(stripeCardInputCompleteButtonColor);
    }



    /**
     * Builds a buy-button WalletFragment whose masked wallet request asks for a Stripe gateway
     * token using the app's publishable key. The estimated total is fixed when this runs, which is
     * usually before any amount is selected, so it is "0". The amount charged comes from the cart
     * built in onActivityResult.
     */
    private void createAndroidPayButton()
    {
        Log.i("", "Create Android Pay Button...");

        WalletFragmentStyle walletFragmentStyle = new WalletFragmentStyle()
                .setBuyButtonText(5)
                .setBuyButtonAppearance(5)
                .setBuyButtonWidth(WalletFragmentStyle.Dimension.MATCH_PARENT);

        WalletFragmentOptions walletFragmentOptions = WalletFragmentOptions.newBuilder()
                .setEnvironment(WalletConstants.ENVIRONMENT_PRODUCTION)
                .setFragmentStyle(walletFragmentStyle)
                .setTheme(WalletConstants.THEME_LIGHT)
                .setMode(WalletFragmentMode.BUY_BUTTON)
                .build();

        WalletFragment walletFragment = WalletFragment.newInstance(walletFragmentOptions);

        String sCurrencyCode = AppManager.getInstance().appContent.optJSONObject("app").optString("currencyCode");
        String sTotalPrice = "0";
        if(null != selectedReloadAmount) sTotalPrice = selectedReloadAmount;

        MaskedWalletRequest maskedWalletRequest = MaskedWalletRequest.newBuilder()
                .setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters.newBuilder()
                        .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                        .addParameter("gateway", "stripe")
                        .addParameter("stripe:publishableKey", AppManager.getInstance().getStripePublishableKey())
                        .addParameter("stripe:version", "4.1.4")
                        .build()).setMerchantName("Sample Merchant")
                .setShippingAddressRequired(false)
                .setPhoneNumberRequired(false)
                .setEstimatedTotalPrice(sTotalPrice)
                .setCurrencyCode(sCurrencyCode)
                .build();

        WalletFragmentInitParams walletFragmentInitParams = WalletFragmentInitParams.newBuilder()
                .setMaskedWalletRequest(maskedWalletRequest)
                .setMaskedWalletRequestCode(LOAD_MASKED_WALLET_REQUEST_CODE)
                .setAccountName("Sample Merchant")
                .build();
        // The fragment must be initialized with the request and request code before it is shown,
        // so its result reaches onActivityResult with LOAD_MASKED_WALLET_REQUEST_CODE.
        walletFragment.initialize(walletFragmentInitParams);

        //Replace the existing Fragment with 'android_pay_button_container' id...
        getFragmentManager().beginTransaction().replace(R.id.android_pay_button_container, walletFragment, WALLET_FRAGMENT_TAG).commit();

    }



    private void processSuccessfulPayment()
    {
        Log.i("INFO", "Process Successful Payment...");

        // This label stays until the next refreshView, which the content reload below triggers
        // through the broadcast receiver.
        payButton.setText(("Payment Successful"));

        // Builds a 10-character reference from a random UUID. The first hyphen is at index 8 and
        // is removed, so the 10 characters contain no hyphen. For example, "3f2a9c1e-7b4d-..."
        // gives "3F2A9C1E7B".
        String orderReferenceID = UUID.randomUUID().toString().replaceFirst("-", "").substring(0, 10).toUpperCase();

        String purchaseDescription = "Reload Wallet";
        // saveOrderDetails reads selectedReloadAmount and selectedBonusAmount when building its
        // request, so it has to run before they are cleared below.
        saveOrderDetails(orderReferenceID, 1, purchaseDescription);

        selectedReloadAmount = null;
        selectedBonusAmount = "";

        // The source tag matches the one the receiver checks, so only this reload of app content
        // triggers a redraw showing the new balance and no selection.
        if (getActivity() != null) ((BaseActivity)getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH");
    }


    private void displayChargeProcessingError(String errorMessage)
    {
        Log.i("INFO", "Display Charge Processing Error... Message [" + errorMessage + "]");
        // Errors arriving after detachment are only logged, because no context is available for
        // the dialog.
        if (context == null) return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }


    private void displayOrderCompleteAlert(String orderReferenceID)
    {
        Log.i("INFO", "Display Order Complete Alert... Order Reference ID [" + orderReferenceID + "]");
        // As with the error dialog, this is skipped when the fragment is detached.
        if (context == null) return;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Order Complete!");
        alertDialog.setMessage("Thank you for your purchase! Your order was successfully processed, and your order reference ID is " + orderReferenceID + ".");
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alertDialog.show();

    }


    /**
     * Posts one charge. source is either a token ID or a saved customer source ID, amount is in
     * cents, and bonus is the configured string, or "0" when there is none. On success the
     * selection captured at send time is restored before processSuccessfulPayment, so the order
     * records the amount charged even if another amount was tapped meanwhile.
     */
    private void executeChargeAddBalance(String tokenID, final int paymentAmountCents, final String sCurrencyCode)
    {
        Log.i("INFO", "Execute Charge Add Balance... Token ID [" + tokenID + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationID = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceURL = "https://api.payments.example/ws/mobile/stripechargecustomerbalance.php";
        // Captured now because the reload buttons stay clickable while the request is in flight,
        // and the success handler puts these values back.
        final String chargedReloadAmount = selectedReloadAmount;
        final String chargedBonusAmount = selectedBonusAmount;
        Map<String, String> postParameters = new HashMap<String, String>();
        String bonusAmountValue = selectedBonusAmount;
        if(bonusAmountValue.isEmpty())
        {
            bonusAmountValue = "0";
        }

        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("email", userEmailAddress);
        postParameters.put("source", tokenID);
        // For example, a selected "15.00" is sent as "1500", while a bonus of "5" is sent as "5",
        // unconverted.
        postParameters.put("amount", String.valueOf(paymentAmountCents));
        postParameters.put("bonus", bonusAmountValue);
        postParameters.put("currencycode", sCurrencyCode);
        postParameters.put("locationid", locationID);

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Execute Charge Add Balance) = [" + response.toString() + "]");

                try
                {
                    // getBoolean throws if the response lacks an error field. That goes to the
                    // catch below, which treats the charge as failed on this screen.
                    boolean error = response.getBoolean("error");
                    if (error)
                    {
                        String sErrorMessage = response.getString("errorMessage");
                        // Server-reported errors show the server's own message, then release the
                        // pay button.
                        displayChargeProcessingError(sErrorMessage);
                        chargeInProgress = false;
                        refreshView();
                    }
                    else
                    {
                        chargeInProgress = false;
                        selectedReloadAmount = chargedReloadAmount;
                        selectedBonusAmount = chargedBonusAmount;
                        processSuccessfulPayment();
                    }
                }
                catch(JSONException jsonException)
                {
                    Log.i("INFO", "Error Parsing JSON (Execute Charge Add Balance)... Message [" + jsonException.getMessage() + "]");

                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                    chargeInProgress = false;
                    refreshView();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                //No network response on timeouts or connection failures...
                if (error.networkResponse != null)
                {
                    // The raw response body is decoded with the platform default charset for the
                    // log only. Users see the generic message below either way.
                    Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "], Network Response Status Code [" + error.networkResponse.statusCode + "], Raw Data [" + new String(error.networkResponse.data) + "]");
                }
                else
                {
                    Log.i("INFO", "Error in Web Service Response (Execute Charge)... Error Message [" + error.getMessage() + "]");
                }

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please try again or contact support if the error continues.");
                chargeInProgress = false;
                refreshView();
            }
        };

        // A JsonObjectRequest with a body and no explicit method is sent as POST, with the map
        // serialized as the JSON body.
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, new JSONObject(postParameters), responseListener, errorListener);

        httpRequest.setShouldCache(false);
        // A negative retry count means Volley makes no second attempt, so each charge is posted
        // once. Caching is off so no stored response is reused.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParameters.toString() + "]");
    }


    /**
     * Records a completed reload on the server. chargeamount and orderamount both carry the
     * selected amount in config form, such as "15.00", not in cents. The reference ID appears in
     * every message shown afterwards.
     */
    private void saveOrderDetails(final String orderReferenceID, int itemCount, String orderDescription)
    {
        Log.i("INFO", "Save Order Details... Order Reference ID [" + orderReferenceID + "], Item Count [" + itemCount + "], Order Description [" + orderDescription + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String userEmailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationID = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceURL = "https://api.payments.example/ws/mobile/saveorderdetails.php";
        Map<String, String> postParameters = new HashMap<String, String>();
        String bonusAmountValue = selectedBonusAmount;
        if(bonusAmountValue.isEmpty())
        {
            bonusAmountValue = "0";
        }

        postParameters.put("appid", "YOUR_APP_ID");
        postParameters.put("locationid", locationID);
        postParameters.put("email", userEmailAddress);
        postParameters.put("orderid", orderReferenceID);
        // Relies on processSuccessfulPayment calling this before it clears selectedReloadAmount.
        postParameters.put("chargeamount", selectedReloadAmount);
        postParameters.put("orderamount", selectedReloadAmount);
        postParameters.put("bonus", bonusAmountValue);
        postParameters.put("itemcount", String.valueOf(itemCount));
        postParameters.put("description", orderDescription);

        JSONArray orderItems = new JSONArray();
        Map<String, String> orderItemMap = new HashMap<String, String>();
        orderItemMap.put("itemquantity", String.valueOf(itemCount));
        orderItemMap.put("itemtitle", orderDescription);
        JSONObject orderItem = new JSONObject(orderItemMap);
        orderItems.put(orderItem);

        // The item list is sent as a JSON string nested inside the JSON body. For example,
        // "[{\"itemquantity\":\"1\",\"itemtitle\":\"Reload Wallet\"}]".
        postParameters.put("orderitems", orderItems.toString());

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.i("INFO", "Web Service Response (Save Order Details) = [" + response.toString() + "]");

                try
                {
                    boolean error = response.getBoolean("error");

                    if (error)
                    {
                        String sErrorMessage = response.getString("errorMessage");
                        // Errors from this call appear after the charge has already succeeded. The
                        // message shown is the server's, and the pay state is not reset here
                        // because processSuccessfulPayment already cleared it.
                        displayChargeProcessingError(sErrorMessage);
                    }
                    else
                    {
                        displayOrderCompleteAlert(orderReferenceID);
                    }
                }
                catch(JSONException jsonException)
                {
                    Log.i("INFO", "Error Parsing JSON (Save Order Details)... Message [" + jsonException.getMessage() + "]");

                    // Both failure paths name the reference ID, so the charged order can be
                    // identified even though its details were not saved.
                    displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@payments.example to resolve this issue and mention order reference ID " + orderReferenceID + ".");
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.i("INFO", "Error in Web Service Response (Save Order Details)... Error Message [" + error.getMessage() + "]");

                displayChargeProcessingError("An unexpected error occurred when processing your payment. Please contact us at support@payments.example to resolve this issue and mention order reference ID " + orderReferenceID + ".");
            }
        };

        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceURL, new JSONObject(postParameters), responseListener, errorListener);

        httpRequest.setShouldCache(false);
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceURL + "], Post Parameters [" + postParameters.toString() + "]");

    }



    /**
     * Turns the two registered broadcast actions into redraws of the fragment it was created with.
     * The reference is passed explicitly, and onStart creates a new instance each time.
     */
    public class BalanceStripeFragmentReceiver extends BroadcastReceiver
    {
        private BalanceStripeFragment fragment = null;

        public BalanceStripeFragmentReceiver(BalanceStripeFragment theFragment)
        {
            fragment = theFragment;
        }

        @Override
        public void onReceive(Context c, Intent intent)
        {
            Log.i("", "BalanceStripeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // A customer fetch can change the saved sources and default source that the card label
            // and pay button depend on, so any such broadcast redraws.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_STRIPE_CUSTOMER_RECEIVED"))
            {
                fragment.refreshView();
            }

            // The SOURCE extra is compared as a string, so content reloads tagged with any other
            // source leave this screen as it is. The intent must carry extras for this action.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                //Only refresh when the app content was reloaded after a balance update...
                if (intent.getExtras().getString("com.valvazo.Autowash.SOURCE").equals("com.valvazo.Autowash.SOURCE_UPDATED_ACCOUNT_BALANCE_REFRESH"))
                {
                    fragment.refreshView();
                }
            }
        }
    }

}
