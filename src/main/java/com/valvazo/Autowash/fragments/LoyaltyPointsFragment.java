/*
 * Shows a signed-in user's loyalty point balance and a list of rewards read from the app content
 * held by AppManager, and lets the user redeem a reward through a web service call. onViewCreated
 * either sends a signed-out user to the account overview screen or styles this screen and calls
 * refreshView, which fills the list through the inner array adapter. A row's redeem button leads
 * to a confirm dialog, then redeemLoyaltyPointsReward, then either an error dialog or
 * processSuccessfulRedemption. That last step asks the activity to reload app content, and the
 * receiver registered between onStart and onStop calls refreshView when the reload broadcasts the
 * loyalty-balance source tag.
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
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyPointsFragment extends Fragment {

    /**
     * Balance label and reward list; both are assigned only in the logged-in branch of
     * onViewCreated, and refreshView writes to both, so it must not run before that branch has.
     */
    TextView loyaltyPointsBalance;
    ListView listView;
    /**
     * Backing list shared with the adapter; refreshView clears and refills this same instance
     * rather than replacing it.
     */
    ArrayList<LoyaltyPointsRewardItem> rewardItems = new ArrayList<LoyaltyPointsRewardItem>();
    LoyaltyRewardItemArrayAdapter loyaltyRewardItemArrayAdapter;
    /**
     * Host context kept from onAttach and set to null in onDetach; the dialog helpers that can run
     * from network callbacks check it for null before building a dialog.
     */
    Context context;
    FrameLayout frameLayout;

    /**
     * Receiver created in onStart and unregistered in onStop; the same instance must be passed to
     * both calls.
     */
    BroadcastReceiver broadcastReceiver;
    
    /**
     * Both onAttach overloads route to one helper so the context is captured whichever overload
     * the framework calls on a given API level; the assignment is idempotent, so running both is
     * harmless.
     */
    @Override
    public void onAttach(Context thisContext) {
        super.onAttach(thisContext);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Context)...");
        LoyaltyPointsFragment.this.onAttachToContext(thisContext);
    }

    /**
     * Older API levels call only the Activity overload, so this one is still needed for context to
     * be set there.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity thisActivity) {
        super.onAttach(thisActivity);
        Log.i("INFO", "Inside LoyaltyPointsFragment onAttach(Activity)...");
        LoyaltyPointsFragment.this.onAttachToContext(thisActivity);
    }
    
    private void onAttachToContext(Context thisContext) {
        context = thisContext;
    }

    @Override
    public void onStart() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStart...");
        super.onStart();

        // Listens only for the app-content-received action; the receiver further filters by the
        // source extra.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // A new receiver is built on every start, so each onStart/onStop pair registers and
        // unregisters its own instance.
        broadcastReceiver = new LoyaltyPointsFragmentReceiver(this);

        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onStop...");
        super.onStop();

        // Unregistering here stops refreshView from running while the fragment is not visible.
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside LoyaltyPointsFragment onCreate...");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LoyaltyPointsFragment onCreateView...");
        return inflater.inflate(R.layout.fragment_loyalty_points, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

        Log.i("INFO", "Inside LoyaltyPointsFragment onViewCreated...");

        // Login state is read fresh on each view creation, so signing in elsewhere and returning
        // here shows the points screen.
        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        
        boolean isUserLoggedIn = sharedPreferences.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

        // Get the Arguments that were passed to this Fragment
        String currentFragmentId = this.getArguments().getString("FRAGMENT_ID");
        // These arguments are required: getArguments() must return a bundle, and the ID and title
        // are passed on so the login flow can return to this screen.
        String currentMenuItemTitle = this.getArguments().getString("MENU_ITEM_TITLE");
        boolean currentIncludeBackButton = this.getArguments().getBoolean("INCLUDE_BACK_BUTTON");

        // A signed-out user never reaches the styling and list code below; the fields it sets stay
        // null.
        if (isUserLoggedIn == false) {
            // User Is Not Logged In...

            // Create a Hash Map with Parameters for the AccountOverviewFragment...
            HashMap<String, String> parametersMap = new HashMap<String, String>();
            // The map holds only strings, so the back-button flag is stored as "Y" or "N".
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", currentFragmentId);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", currentMenuItemTitle);
            parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", currentIncludeBackButton ? "Y" : "N");

            // Text for the account overview, sign-up and sign-in screens is supplied here, so
            // those screens read their wording from this map.
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Points Balance");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Create your account to earn\nloyalty reward points on\nevery in-app purchase.");

            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Account Sign Up");
            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your rewards.");

            parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your reward points.");

            ((TabsActivity) getActivity()).displayFragment("AccountOverview", "Welcome", currentIncludeBackButton, parametersMap);

        }
        else {
            // User Is Logged In...

            String backgroundImageUrl = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageUrl");
            // An off-screen ImageView is used only as a Picasso target; its drawable is later
            // copied onto the frame layout's background.
            final ImageView backgroundImage = new ImageView(view.getContext());

            frameLayout = (FrameLayout) view.findViewById(R.id.fragment_loyalty_points_container);

            // Load the Background Image using Picasso
            Picasso.with(view.getContext())
                    .load(backgroundImageUrl)
                    .into(backgroundImage, new Callback() {
                        // Runs after the image is loaded, so backgroundImage.getDrawable() holds
                        // the downloaded bitmap here.
                        @Override
                        public void onSuccess() {
                            Log.i("INFO", "Loaded Background Image with Picasso... URL [" + backgroundImageUrl + "]");

                            // Get the setting for Background Blur
                            String sViewBackgroundImageBlur = AppManager.getInstance().appContent.optJSONObject("styles").optString("viewBackgroundImageBlur");

                            // Resolves to: a non-empty value other than "Y" skips the blur. For
                            // example "N" shows the plain image, while "Y" or an empty or absent
                            // setting both take the blur branch.
                            if (sViewBackgroundImageBlur.isEmpty() == false && (sViewBackgroundImageBlur.isEmpty() || sViewBackgroundImageBlur.equals("Y") == false)) {
                                // Value is Specified and not Set to Yes, so no Blur...
                                frameLayout.setBackground(backgroundImage.getDrawable());
                            }
                            else {
                                // Blur the Background Image...
                                try {
                                    // This is the same ImageView as backgroundImage, not a copy,
                                    // so setting the blurred bitmap below also replaces
                                    // backgroundImage's drawable.
                                    ImageView blurredBackgroundImage = backgroundImage;

                                    // Assumes Picasso set a BitmapDrawable on the view, which the
                                    // cast relies on.
                                    Bitmap image = ((BitmapDrawable) blurredBackgroundImage.getDrawable()).getBitmap();

                                    // Blurring a quarter-size copy and scaling back by 4 keeps the
                                    // blur cheap. Example: 1000x800 becomes 250x200, is blurred,
                                    // then returns to 1000x800; a width of 1001 truncates to 250
                                    // and comes back as 1000.
                                    image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 0.25), (int) (image.getHeight() * 0.25), false);
                                    image = AppManager.getInstance().blurImage(image);
                                    image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * 4.0), (int) (image.getHeight() * 4.0), false);

                                    blurredBackgroundImage.setImageBitmap(image);

                                    frameLayout.setBackground(blurredBackgroundImage.getDrawable());
                                }
                                catch (OutOfMemoryError oome) {
                                    // On an out-of-memory error the unblurred image is used
                                    // instead, so the screen still gets a background.
                                    Log.e("ERROR", "OutOfMemoryError Occurred... Message [" + oome.getMessage() + "]");
                                    frameLayout.setBackground(backgroundImage.getDrawable());
                                }
                            }
                        }

                        // On a failed load the frame keeps whatever background the layout defines.
                        @Override
                        public void onError() {
                            Log.i("INFO", "Failed to Load Background Image with Picasso...");
                        }
                    });
            
            RelativeLayout loyaltyPointsContainer = (RelativeLayout) view.findViewById(R.id.loyalty_points_container);
            
            // Set the background for the Loyalty Points Container
            String sVirtualCardGradientTopColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientTopColor");
            // Both gradient colors come from the styles block of app content; optString gives an
            // empty string when a key is absent.
            String sVirtualCardGradientBottomColor = AppManager.getInstance().appContent.optJSONObject("styles").optString("virtualCardGradientBottomColor");
            
            // Colors Are Set, Should Use Gradient...
            if (sVirtualCardGradientTopColor.isEmpty() == false && sVirtualCardGradientTopColor.indexOf("rgb") >= 0 && 
                    sVirtualCardGradientBottomColor.isEmpty() == false && sVirtualCardGradientBottomColor.indexOf("rgb") >= 0) {
                // Create a Gradient with Two Colors...
                int gradientTopColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientTopColor);
                // The gradient is applied only when both strings are non-empty and contain "rgb";
                // otherwise the container keeps its layout background.
                int gradientBottomColor = AppManager.getInstance().getColorWithRGB(sVirtualCardGradientBottomColor);

                int[] colors = {gradientTopColor, gradientBottomColor};

                GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

                // Apply Some Settings...
                drawable.setCornerRadius(AppManager.getInstance().getPixelValueFromDpValue(8));

                // The 8 dp corner radius is converted to pixels for the current screen density
                // before being set above.
                drawable.setShape(GradientDrawable.RECTANGLE);

                // Set the Background Drawable for the Loyalty Points Container
                loyaltyPointsContainer.setBackground(drawable);
            }

            // Get a reference to the Loyalty Points Balance TextView
            loyaltyPointsBalance = (TextView) view.findViewById(R.id.text_loyalty_points_balance);

            // Get a reference to the Listview
            listView = (ListView) view.findViewById(R.id.listview_loyalty_points_rewards);

            // Load the View
            refreshView();

            // Load the Animations
            Animation slideInTopAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_top_fade_in);
            // Animations load from the context captured in onAttach, so they depend on the
            // fragment being attached.
            Animation slideInLeftAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left_fade_in);

            // The balance card slides in from the top and the reward chart from the left at the
            // same time.
            RelativeLayout rewardChartContainer = (RelativeLayout) view.findViewById(R.id.loyalty_points_reward_chart_container);

            loyaltyPointsContainer.startAnimation(slideInTopAnimation);
            rewardChartContainer.startAnimation(slideInLeftAnimation);

        }
    }

    @Override
    public void onDetach() {
        Log.i("INFO", "Inside LoyaltyPointsFragment onDetach...");
        super.onDetach();

        // Clearing the context lets the async redemption callbacks detect a detached fragment and
        // skip showing dialogs.
        context = null;
    }

    /**
     * Rebuilds the balance label and reward rows from the current app content; runs on first
     * display and again whenever the receiver sees a loyalty-balance refresh.
     */
    private void refreshView() {

        Log.i("INFO", "Refresh View...");

        // Set the Loyalty Points Balance
        String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");
        // The balance is kept as text; the adapter parses this same value again per row when
        // deciding whether a reward can be redeemed.
        loyaltyPointsBalance.setText(sLoyaltyPointsBalance);

        // Configure the Items to be Displayed for Loyalty Points
        rewardItems.clear();

        // Get the Reward Items from the JSON
        JSONArray jsonRewardItems = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optJSONArray("rewards");
        // One LoyaltyPointsRewardItem per JSON entry, in array order; missing fields become empty
        // strings through optString.
        for(int rewardIndex = 0; rewardIndex < jsonRewardItems.length(); rewardIndex++) {
            JSONObject jsonRewardItem = jsonRewardItems.optJSONObject(rewardIndex);

            // Add the Reward Item to the Array List
            rewardItems.add(new LoyaltyPointsRewardItem(jsonRewardItem.optString("rewardId"), jsonRewardItem.optString("pointsRequired"),
                    jsonRewardItem.optString("balanceReward"), jsonRewardItem.optString("balanceCreditAmount"), jsonRewardItem.optString("title"), jsonRewardItem.optString("imageUrl")));
        }

        // A fresh adapter is attached on each refresh, so every row is rebuilt against the newly
        // read balance.
        loyaltyRewardItemArrayAdapter = new LoyaltyRewardItemArrayAdapter(context, R.layout.list_row_loyalty_points_reward_item, rewardItems);
        listView.setAdapter(loyaltyRewardItemArrayAdapter);

        loyaltyRewardItemArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the user to confirm before any network call; only the Yes button goes on to
     * redeemLoyaltyPointsReward, and No just closes the dialog.
     */
    private void displayRedeemConfirmAlert(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {
        Log.i("INFO", "Display Redeem Confirm Alert... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "], Balance Reward [" + sBalanceReward + "], Credit Amount [" + sBalanceCreditAmount + "]");

        String message = "";

        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // A balanceReward of "Y" marks a wallet credit. Example: symbol "$" and amount "5.00" give
        // "add $5.00 to your account balance". Any other value is treated as an in-store reward.
        if (sBalanceReward.equals("Y")) {
            message = "Just click 'Yes' below if you would like to add " + sCurrencySymbol + sBalanceCreditAmount + " to your account balance (wallet).";
        }
        else {
            message = "Please hand your phone to an employee when you are ready to redeem your \"" + sRewardItemTitle + "\".";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Ready to Redeem?");
        alertDialog.setMessage(message);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close the Alert Dialog...
                dialog.dismiss();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close the Alert Dialog...
                dialog.dismiss();

                // Process the Loyalty Points Reward Redemption
                redeemLoyaltyPointsReward(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
            }
        });

        alertDialog.show();
    }

    /**
     * Called from the web service listeners, which can fire after the fragment has detached, hence
     * the context check.
     */
    private void displayRedeemRewardErrorAlert(String errorMessage) {
        Log.i("INFO", "Display Redeem Reward Error Alert [" + errorMessage + "]");

        if (context == null) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle("Error");
        alertDialog.setMessage(errorMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close the Alert Dialog...
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Runs on a successful server response; it first triggers the app-content reload that the
     * receiver turns into refreshView, then shows the congratulations dialog.
     */
    private void processSuccessfulRedemption(String sRewardItemTitle, String sBalanceReward, String sBalanceCreditAmount) {
        Log.i("INFO", "Process Successful Redemption... Reward Item Title [" + sRewardItemTitle + "]");

        // Both are required: the activity for the reload call and the context for the dialog.
        if (getActivity() == null || context == null) {
            return;
        }

        // Refresh the Loyalty Points Balance
        ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH");

        String sAlertTitle = "Congratulations!";
        String sMessage = "";

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // First Name
        String sFirstName = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");

        // The title is personalised only when a first name is stored, e.g. "Congratulations,
        // Sam!"; otherwise it stays "Congratulations!".
        if (sFirstName.isEmpty() == false) {
            sAlertTitle = "Congratulations, " + sFirstName + "!";
        }

        String sCurrencySymbol = AppManager.getInstance().appContent.optJSONObject("app").optString("currencySymbol");

        // Uses the same "Y" rule as the confirm dialog, so the success message matches what the
        // user confirmed.
        if (sBalanceReward.equals("Y")) {
            sMessage = "You just added " + sCurrencySymbol + sBalanceCreditAmount + " to your account balance (wallet). Enjoy!";
        }
        else {
            sMessage = "You just redeemed your " + sRewardItemTitle + ". Enjoy!";
        }

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(sAlertTitle);
        alertDialog.setMessage(sMessage);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close the Alert Dialog...
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Sends one uncached GET request for the chosen reward, using the stored email and location,
     * and routes the result to the error dialog or processSuccessfulRedemption.
     */
    private void redeemLoyaltyPointsReward(final String sRewardItemId, final String sRewardItemTitle, final String sBalanceReward, final String sBalanceCreditAmount) {
        Log.i("INFO", "Redeem Loyalty Points Reward... Reward ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

        SharedPreferences sharedPreferences = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        String emailAddress = sharedPreferences.getString("com.valvazo.Autowash.KEY_USER_EMAIL_ADDRESS", "");
        String locationId = sharedPreferences.getString("com.valvazo.Autowash.KEY_LOCATION_ID", "");

        String webServiceUrl = "https://ws.carwash-app.example/ws/mobile/redeemloyaltypointsreward.php";
        webServiceUrl = webServiceUrl + "?appid=" + "YOUR_APP_ID";
        // Location, email and reward ID are URL-encoded, so characters such as "@" or spaces in
        // them do not break the query string.
        webServiceUrl = webServiceUrl + "&locationid=" + Uri.encode(locationId);
        webServiceUrl = webServiceUrl + "&email=" + Uri.encode(emailAddress);
        webServiceUrl = webServiceUrl + "&rewardid=" + Uri.encode(sRewardItemId);

        // The server reply must carry a boolean "error"; when it is true, "errorMessage" is shown
        // to the user.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                Log.i("INFO", "Web Service Response (Redeem Loyalty Points Reward) = [" + response.toString() + "]");

                try {
                    // getBoolean and getString throw if the key is absent or of the wrong type,
                    // which sends a malformed reply to the catch block below.
                    boolean error = response.getBoolean("error");

                    if (error) {
                        String errorMessage = response.getString("errorMessage");

                        displayRedeemRewardErrorAlert(errorMessage);
                    }
                    else {
                        processSuccessfulRedemption(sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                }
                catch (JSONException e) {
                    Log.e("ERROR", "Exception Occurred... Message [" + e.getMessage() + "]");
                    displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
                }
            }
        };

        // Network or HTTP failures show the same generic message as a malformed reply.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                Log.i("INFO", "Error in Web Service Response (Redeem Loyalty Points Reward)... Error Message [" + error.getMessage() + "]");

                displayRedeemRewardErrorAlert("An unexpected error occurred while trying to redeem your reward. Please try again or contact support if the error continues.");
            }
        };

        // Do not cache the Request...
        JsonObjectRequest httpRequest = new JsonObjectRequest(webServiceUrl, null, responseListener, errorListener);
        // Caching is turned off so a redemption always reaches the server instead of reusing an
        // earlier reply.
        httpRequest.setShouldCache(false);

        // The request goes on the queue held by AppManager; both listeners run later, after this
        // method has returned.
        AppManager.getInstance().httpRequestQueue.add(httpRequest);

        Log.i("INFO", "Invoked Web Service at URL [" + webServiceUrl + "]");
    }

    /**
     * Holds one reward exactly as read from the JSON; every field stays a string, and
     * pointsRequired must be an integer string because getView parses it.
     */
    public class LoyaltyPointsRewardItem {
        private String rewardItemId;
        private String pointsRequired;
        private String balanceReward;
        private String balanceCreditAmount;
        private String title;
        private String imageUrl;

        public LoyaltyPointsRewardItem(String rewardItemId, String pointsRequired, String balanceReward, String balanceCreditAmount, String title, String imageUrl) {
            this.rewardItemId = rewardItemId;
            this.pointsRequired = pointsRequired;
            this.balanceReward = balanceReward;
            this.balanceCreditAmount = balanceCreditAmount;
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getRewardItemId() {
            return rewardItemId;
        }

        public String getPointsRequired() {
            return pointsRequired;
        }

        public String getBalanceReward() {
            return balanceReward;
        }

        public String getBalanceCreditAmount() {
            return balanceCreditAmount;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    /**
     * Builds one row per reward and decides, per row, whether its redeem button looks active and
     * what a tap does.
     */
    public class LoyaltyRewardItemArrayAdapter extends ArrayAdapter<LoyaltyPointsRewardItem> {
        private final Context context;
        private final int resourceId;
        private final List<LoyaltyPointsRewardItem> values;

        public LoyaltyRewardItemArrayAdapter(Context context, int resourceId, List<LoyaltyPointsRewardItem> values) {
            super(context, resourceId, values);
            this.context = context;
            this.resourceId = resourceId;
            this.values = values;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @SuppressWarnings({ "deprecation", "ResourceAsColor" })
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(resourceId, parent, false);

            // Reads from the list passed in, which is the fragment's rewardItems.
            final LoyaltyPointsRewardItem loyaltyPointsRewardItem = values.get(position);

            final String sRewardItemId = loyaltyPointsRewardItem.getRewardItemId();
            final String sRewardItemPointsRequired = loyaltyPointsRewardItem.getPointsRequired();
            final String sBalanceReward = loyaltyPointsRewardItem.getBalanceReward();
            final String sBalanceCreditAmount = loyaltyPointsRewardItem.getBalanceCreditAmount();
            final String sRewardItemTitle = loyaltyPointsRewardItem.getTitle();
            final String sRewardItemImageUrl = loyaltyPointsRewardItem.getImageUrl();

            final ImageView rewardItemImage = (ImageView) rowView.findViewById(R.id.img_loyalty_points_reward_item_icon);

            // Load the Reward Item Image using Picasso with Transformations
            rewardItemImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Rounds the reward image's corners by 5 dp; oval(false) keeps it rectangular.
            Transformation transformation = new RoundedTransformationBuilder().cornerRadiusDp(5).oval(false).build();

            Picasso.with(context).load(sRewardItemImageUrl).transform(transformation).into(rewardItemImage);

            TextView rewardItemTitle = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_title);
            rewardItemTitle.setText(sRewardItemTitle);

            TextView rewardItemPointsRequired = (TextView) rowView.findViewById(R.id.text_loyalty_points_reward_item_points_required);
            rewardItemPointsRequired.setText(sRewardItemPointsRequired + " Points");

            // Determine if the Loyalty Points Reward is Ready to Redeem
            String sLoyaltyPointsBalance = AppManager.getInstance().appContent.optJSONObject("loyaltypoints").optString("balance");

            // A reward is ready when the balance is at least the points required. Example: balance
            // 120 and required 100 give ready; balance 80 and required 100 do not.
            boolean isRedeemReady = false;

            if (Integer.valueOf(sLoyaltyPointsBalance) >= Integer.valueOf(sRewardItemPointsRequired)) {
                isRedeemReady = true;
            }

            Drawable redeemButtonBackground = null;

            // getDrawable(int, Theme) exists only from Lollipop on, so older devices use the
            // one-argument form.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                redeemButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled);
            }
            else {
                redeemButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_process_payment_disabled, null);
            }

            // The disabled look is the default; only a ready reward switches to the
            // button_dialog_yes drawable.
            if (isRedeemReady) {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    redeemButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes);
                }
                else {
                    redeemButtonBackground = AppManager.getInstance().getResources().getDrawable(R.drawable.button_dialog_yes, null);
                }
            }

            Button redeemButton = (Button) rowView.findViewById(R.id.button_loyalty_points_reward_redeem);
            redeemButton.setBackground(redeemButtonBackground);

            // Copied into a final local so the click listener below can read it.
            final boolean isRedeemReadyFinal = isRedeemReady;

            // Add an Event for Pressing the Button
            redeemButton.setOnClickListener(new View.OnClickListener() {
                // The button is clickable whether or not the reward is ready; readiness only
                // changes which dialog appears.
                public void onClick(View view) {

                    Log.i("INFO", "Pressed REDEEM for ID [" + sRewardItemId + "], Title [" + sRewardItemTitle + "]");

                    view.playSoundEffect(SoundEffectConstants.CLICK);

                    if (isRedeemReadyFinal) {
                        displayRedeemConfirmAlert(sRewardItemId, sRewardItemTitle, sBalanceReward, sBalanceCreditAmount);
                    }
                    else {
                        // Display the Not Enough Points Message
                        Integer pointsNeeded = Integer.valueOf(sRewardItemPointsRequired) - Integer.valueOf(sLoyaltyPointsBalance);

                        // Not-ready example: required 100 and balance 80 give pointsNeeded 20,
                        // shown as "You need 20 more points to redeem."
                        AlertDialog alertDialog = new AlertDialog.Builder(LoyaltyRewardItemArrayAdapter.this.context).create();

                        alertDialog.setTitle("Oops!");
                        alertDialog.setMessage("Not enough points yet! You need " + pointsNeeded + " more points to redeem.");

                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Close the Alert Dialog...
                                dialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    }
                }
            });

            return rowView;
        }
    }

    /**
     * Bridges the app-content broadcast back to the fragment that registered it, holding that
     * fragment directly so it can call its private refreshView.
     */
    public class LoyaltyPointsFragmentReceiver extends BroadcastReceiver {

        private LoyaltyPointsFragment fragment = null;

        public LoyaltyPointsFragmentReceiver(LoyaltyPointsFragment theFragment) {
            this.fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("", "LoyaltyPointsFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The action is checked again here, and the source extra must be present, because
            // getString is called on it directly.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED")) {

                String sSource = intent.getExtras().getString("com.valvazo.Autowash.SOURCE");

                // Only the loyalty-balance refresh triggers a redraw; content reloads from other
                // sources are ignored.
                if (sSource.equals("com.valvazo.Autowash.SOURCE_UPDATED_LOYALTY_POINTS_BALANCE_REFRESH")) {

                    // The App Content Has Been Refreshed, Refresh the UI for the Loyalty Points Screen...
                    fragment.refreshView();
                }
            }
        }
    }
}
