/*
 * Shows the logged-in user's referral code and the buttons for sharing invites. If the user is
 * logged out, it sends them to the account overview instead. onViewCreated checks the login flag
 * in shared preferences. When logged out, it passes its own arguments plus override text to
 * TabsActivity.displayFragment. When logged in, it wires the buttons and calls refreshView, which
 * builds the invite messages from the app content and the stored first name. If the code is still
 * the "....." value, refreshView asks BaseActivity to fetch app content tagged with a source. The
 * receiver registered between onStart and onStop calls refreshView again when a matching broadcast
 * arrives, so the message fields read by the click handlers always hold the latest build.
 */
package com.valvazo.Autowash.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvazo.Autowash.R;
import com.valvazo.Autowash.activities.BaseActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;

import java.util.HashMap;

import org.json.JSONException;

public class ReferralCodeFragment extends Fragment
{
    /**
     * Set by both onAttach overloads and cleared in onDetach, so it is non-null only while
     * attached; the copy-code toast uses it.
     */
    Context context;
    FrameLayout frameLayout;
    /**
     * Assigned in the logged-in branch of onViewCreated before refreshView runs, because the
     * invite messages, the email subject and the clipboard label all embed it.
     */
    String sAppName;

    /**
     * Assigned in onViewCreated before refreshView, which writes into it, so refreshView must not
     * run before that assignment.
     */
    TextView       referralCode;

    /**
     * These are rebuilt on every refreshView, and the click handlers read them at click time, so a
     * send after a refresh uses the new code and amounts.
     */
    String emailInviteMessage;
    String smsInviteMessage;
    String facebookInviteMessage;
    String twitterInviteMessage;
    String whatsAppInviteMessage;

    /**
     * On newer platforms, super.onAttach(Context) can itself call the Activity overload, so
     * onAttachToContext may run twice with the same value, which is harmless.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Context)...");
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so both paths store the context the same way.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity context)
    {
        super.onAttach(context);
        Log.i("INFO", "Inside ReferralCodeFragment onAttach(Activity)...");
        onAttachToContext(context);
    }

    private void onAttachToContext(Context context)
    {
        this.context = context;
    }

    /**
     * A new instance is created on each onStart, and onStop unregisters that same instance.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    public void onStart()
    {
        super.onStart();
        Log.i("INFO", "Inside ReferralCodeFragment onStart...");

        IntentFilter intentFilter = new IntentFilter();
        // Only app-content-received broadcasts are delivered; the receiver further filters them by
        // source.
        intentFilter.addAction("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED");

        // Registering in onStart means a refresh broadcast that arrives while the fragment is
        // stopped is missed; the next onViewCreated rebuilds everything anyway.
        broadcastReceiver = new ReferralCodeFragmentReceiver(this);

        //noinspection ConstantConditions
        getActivity().registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onStop()
    {
        // unregisterReceiver needs the exact instance registered in onStart, which the field
        // keeps.
        super.onStop();
        Log.i("INFO", "Inside ReferralCodeFragment onStop...");
        //noinspection ConstantConditions
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("INFO", "Inside ReferralCodeFragment onCreate...");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The view is inflated with attachToRoot false because the fragment manager attaches it to
        // the container itself.
        Log.i("INFO", "Inside ReferralCodeFragment onCreateView...");

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_referral_code, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        Log.i("INFO", "Inside ReferralCodeFragment onViewCreated...");

        // getJSONObject and getString throw JSONException when a key is missing, which skips the
        // rest of the setup; views already configured stay as they are.
        try
        {
            // Fetch Values From Shared Preferences
            SharedPreferences settings   = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
            // A missing flag defaults to false, so the user is treated as logged out.
            boolean           bUserLoggedIn  = settings.getBoolean("com.valvazo.Autowash.KEY_USER_LOGGED_IN", false);

            // These reads assume arguments were supplied; the same values are forwarded when
            // redirecting.
            String  sPreLoginFragmentId     = getArguments().getString     ("FRAGMENT_ID");
            String  sPreLoginMenuItemTitle  = getArguments().getString     ("MENU_ITEM_TITLE");
            boolean bPreLoginIncludeBackButton = getArguments().getBoolean ("INCLUDE_BACK_BUTTON");

            // Logged-out users never see this layout filled in; the screen is replaced by
            // AccountOverview, carrying this screen's id, title and back-button flag under the
            // pre-login keys.
            if (!bUserLoggedIn)
            {
                // Parameters For The Account Overview Screen
                HashMap<String, String> parametersMap = new HashMap<>();
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_FRAGMENT_ID", sPreLoginFragmentId);
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_MENU_ITEM_TITLE", sPreLoginMenuItemTitle);
                // The map holds only strings, so the boolean is encoded as "Y" or "N".
                parametersMap.put("com.valvazo.Autowash.KEY_PRE_LOGIN_INCLUDE_BACK_BUTTON", bPreLoginIncludeBackButton ? "Y" : "N");

                // Add The Special Overrides
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_TITLE", "Your Bonus Awaits");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_OVERVIEW_DESCRIPTION", "Join our referral program and\nearn FREE credit on your purchases\nfor every new customer you bring in.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_TOOLBAR_TITLE", "Member Sign Up");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_UP_DESCRIPTION", "Just enter your info below so we\nknow where to send your bonus awards.");
                parametersMap.put("com.valvazo.Autowash.KEY_ACCOUNT_SIGN_IN_DESCRIPTION", "Just enter your login info below\nto access your member perks.");

                //noinspection ConstantConditions
                ((TabsActivity)getActivity()).displayFragment("AccountOverview", "Welcome", bPreLoginIncludeBackButton, parametersMap);
            }
            else
            {
                // Set The Background Color
                FrameLayout viewContainer = (FrameLayout) view.findViewById(R.id.fragment_referral_code_container);
                // The background colour is set in code from a shared constant rather than taken
                // from the layout.
                viewContainer.setBackgroundColor(Constants.ONBOARDING_VIEW_BACKGROUND_COLOR);

                // Set The Title Of The Screen
                TextView toolbarTitle = (TextView) view.findViewById(R.id.top_toolbar_referral_code_title);
                toolbarTitle.setText(getArguments().getString("MENU_ITEM_TITLE"));

                // The Back Button
                ImageView backButton = (ImageView) view.findViewById(R.id.img_referral_code_back_button);
                // Back always goes to the "More" fragment with no back button, whatever screen
                // opened this one.
                backButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed BACK");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        //noinspection ConstantConditions
                        ((TabsActivity) getActivity()).displayFragment("More", "More", false, null);
                    }
                });

                // Set The Visibility Of The Back Button
                backButton.setVisibility(getArguments().getBoolean("INCLUDE_BACK_BUTTON") ? View.VISIBLE : View.GONE);

                // Fetch The Strings From The App Content
                String sReferralIncentiveDescription = AppManager.getInstance().appContent.getJSONObject("referralcode").getString("referralIncentiveDescription");
                ((TextView) view.findViewById(R.id.text_referral_incentive_description)).setText(sReferralIncentiveDescription);

                // The View Referral History Button
                TextView viewReferralHistory = (TextView) view.findViewById(R.id.text_referral_history);
                // History opens without a back button and with no parameters.
                viewReferralHistory.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed VIEW REFERRAL HISTORY");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        //noinspection ConstantConditions
                        ((TabsActivity) getActivity()).displayFragment("ReferralHistory", "Completed Referrals", false, null);
                    }
                });

                // Get The App Name
                sAppName = AppManager.getInstance().appContent.getJSONObject("app").getString("appName");

                // Set The Referral Code Button
                referralCode = (TextView) view.findViewById(R.id.text_referral_code);
                referralCode.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Touched Referral Code...");

                        // The code is read from the app content at click time rather than from the
                        // TextView, so a value delivered by a later refresh is used.
                        String sReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
                        // The "....." value is not copied and gets no toast, so tapping the code
                        // before it loads does nothing.
                        if (!sReferralCode.equals("....."))
                        {
                            ClipboardManager clipboard = (ClipboardManager) AppManager.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                            // The label is the app name plus a fixed suffix; an app name "Wash"
                            // gives "Wash Referral Code".
                            ClipData         clip      = ClipData.newPlainText(sAppName + " Referral Code", sReferralCode);
                            //noinspection ConstantConditions
                            clipboard.setPrimaryClip(clip);

                            // The toast uses the context field stored on attach.
                            Toast toast = Toast.makeText(context, "Copied Referral Code to Clipboard!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });

                // Email Invite
                ImageButton emailInviteButton = (ImageButton) view.findViewById(R.id.button_referral_email_invite);
                emailInviteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed EMAIL INVITE");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // The chooser lets the user pick any app that accepts this type;
                        // Html.fromHtml turns the message's strong and br tags into styled text.
                        emailIntent.setType("text/email");
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Here's a free credit on " + sAppName + "!");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailInviteMessage));
                        startActivity(Intent.createChooser(emailIntent, "Send Email"));
                    }
                });

                // Text Message Invite
                ImageButton textMessageInviteButton = (ImageButton) view.findViewById(R.id.button_referral_text_invite);
                textMessageInviteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed SMS INVITE");
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        // The SMS send lives in its own method because the permission result
                        // handler calls it too.
                        sendSmsButtonPressed();
                    }
                });

                // Facebook Invite
                ImageButton facebookInviteButton = (ImageButton) view.findViewById(R.id.button_referral_facebook_invite);
                facebookInviteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed FACEBOOK INVITE");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // This only opens the site in a viewer; no invite text is attached.
                        String sFacebookUrl = "https://www.facebook.com";

                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                        facebookIntent.setData(Uri.parse(sFacebookUrl));
                        startActivity(facebookIntent);
                    }
                });

                // Twitter Invite
                ImageButton twitterInviteButton = (ImageButton) view.findViewById(R.id.button_referral_twitter_invite);
                twitterInviteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed TWITTER INVITE");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        String sTwitterUrl = "https://www.twitter.com";

                        Intent twitterIntent = new Intent(Intent.ACTION_VIEW);
                        twitterIntent.setData(Uri.parse(sTwitterUrl));
                        startActivity(twitterIntent);
                    }
                });

                // WhatsApp Invite
                ImageButton whatsAppInviteButton = (ImageButton) view.findViewById(R.id.button_referral_whatsapp_invite);
                whatsAppInviteButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Log.i("INFO", "Pressed WHATSAPP INVITE");
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        // setPackage limits the intent to that one app, so startActivity throws
                        // ActivityNotFoundException when it is absent, which the catch below turns
                        // into a toast.
                        Intent whatsAppIntent = new Intent("android.intent.action.SEND");
                        whatsAppIntent.setType("text/plain");
                        whatsAppIntent.setPackage("com.whatsapp");
                        // The intent carries the plain-text WhatsApp message built by refreshView.
                        whatsAppIntent.putExtra(Intent.EXTRA_TEXT, whatsAppInviteMessage);

                        try
                        {
                            startActivity(whatsAppIntent);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            //noinspection ConstantConditions
                            Toast toast = Toast.makeText(AppManager.getInstance(), "WhatsApp Is Not Installed", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });

                // Refresh Screen Contents
                refreshView();
            }
        }
        catch (JSONException exception)
        {
            // The failure is only logged, and the screen stays partly set up.
            Log.e("ERROR", "Exception [" + exception.getClass().getSimpleName() + "] Occurred... Message [" + exception.getMessage() + "]");
        }
    }

    @Override
    public void onDetach()
    {
        Log.i("INFO", "Inside ReferralCodeFragment onDetach...");
        super.onDetach();
        // Clearing the field stops the fragment from holding the activity after detach.
        context = null;
    }

    /**
     * Handle Request Permissions Result
     * @param requestCode  Request Code
     * @param permissions  Permissions
     * @param grantResults Grant Results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        // Only code 40000 is handled; other request codes return without action.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("INFO", "Got Request Permission Result");

        // Ignore Request Codes That Don't Matter
        if (requestCode != 40000)
        {
            return;
        }

        // The grant array can be empty when the request is interrupted, so the length check comes
        // before indexing it.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            Log.i("INFO", "Permission for SEND SMS Granted");
            // On a grant, the SMS send is retried exactly as if the button had been pressed.
            sendSmsButtonPressed();
        }
        else
        {
            Log.i("INFO", "Permission for SEND SMS Denied");
        }
    }

    /**
     * Called from onViewCreated and from the receiver; it updates the code label and rebuilds all
     * five invite messages.
     */
    private void refreshView()
    {
        Log.i("INFO", "Refresh View");

        // Set The Referral Code
        String sReferralCode = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralCode");
        referralCode.setText(sReferralCode);

        // Get The App Content For The Referral Code
        if (sReferralCode.equals("....."))
        {
            //noinspection ConstantConditions
            ((BaseActivity) getActivity()).getAppContent("com.valvazo.Autowash.SOURCE_REFERRAL_CODE_REFRESH");
        }

        // Fetch The Amount Of The Referral Bonus From App Content
        String sReferralBonusAmount = AppManager.getInstance().appContent.optJSONObject("referralcode").optString("referralBonusUSD");
        // The opt getters give empty strings when keys are missing, so the messages contain blanks
        // instead of failing.
        String sAppStoreUrl         = AppManager.getInstance().appContent.optJSONObject("app").optString("appStoreUrl");
        String sGooglePlayStoreUrl  = AppManager.getInstance().appContent.optJSONObject("app").optString("googlePlayStoreUrl");

        // Fetch Values From Shared Preferences
        SharedPreferences settings   = AppManager.getInstance().getSharedPreferences("com.valvazo.Autowash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);

        // Get The First Name Of The User
        String sFirstName = settings.getString("com.valvazo.Autowash.KEY_USER_FIRST_NAME", "");

        // Email Invite Message
        emailInviteMessage  = (sFirstName.isEmpty() ? "Just" : (sFirstName + " just"));
        emailInviteMessage += (" gave you a FREE $" + sReferralBonusAmount + " credit on " + sAppName + "! To claim your free gift, just");
        emailInviteMessage += " download the app (see links below) and be sure to enter the referral code <strong>'" + sReferralCode + "'</strong>";
        emailInviteMessage += " on the payment screen inside the app.";
        // HTML breaks are used here because the email body passes through Html.fromHtml, while the
        // other messages are plain text.
        emailInviteMessage += "<br /><br />iOS Download: " + sAppStoreUrl;
        emailInviteMessage += "<br />Android Download: "   + sGooglePlayStoreUrl;

        // SMS Invite Message
        smsInviteMessage  = "Here is a FREE $" + sReferralBonusAmount + " credit on " + sAppName + "!";
        smsInviteMessage += " Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award.";
        smsInviteMessage += " The iOS download link is: "     + sAppStoreUrl;
        smsInviteMessage += " and the Android download link is: " + sGooglePlayStoreUrl;

        // Facebook Invite Message
        facebookInviteMessage  = "Here is a FREE $" + sReferralBonusAmount + " credit on " + sAppName + "!";
        facebookInviteMessage += " Just enter my referral code '" + sReferralCode + "' on the payment screen inside the app to claim your award.";
        facebookInviteMessage += " The iOS download link is: "     + sAppStoreUrl;
        facebookInviteMessage += " and the Android download link is: " + sGooglePlayStoreUrl;

        // Twitter Invite Message
        twitterInviteMessage  = "Here is a FREE $" + sReferralBonusAmount + " credit on " + sAppName + "!";
        twitterInviteMessage += " Just enter '" + sReferralCode + "' as your referral code in iOS " + sAppStoreUrl;
        twitterInviteMessage += " or Android " + sGooglePlayStoreUrl;

        // WhatsApp Invite Message
        whatsAppInviteMessage  = "Here is a FREE $" + sReferralBonusAmount + " credit on " + sAppName + "!";
        whatsAppInviteMessage += " Just enter '" + sReferralCode + "' as your referral code in iOS " + sAppStoreUrl;
        whatsAppInviteMessage += " or Android " + sGooglePlayStoreUrl;
    }

    /**
     * Send SMS Button Pressed
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void sendSmsButtonPressed()
    {
        Log.i("INFO", "Send SMS Button Pressed");

        // "smsto:" with no number leaves the recipient for the user to choose, and the sms_body
        // extra pre-fills the text.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("smsto:"));
        smsIntent.putExtra("sms_body", smsInviteMessage);

        // Check If The App Can Handle The Request
        //noinspection ConstantConditions
        if (smsIntent.resolveActivity(getActivity().getPackageManager()) != null)
        {
            startActivity(smsIntent);
        }
    }

    /**
     * An inner receiver that also keeps an explicit fragment reference, through which it calls
     * refreshView.
     */
    public class ReferralCodeFragmentReceiver extends BroadcastReceiver
    {
        private   ReferralCodeFragment fragment = null;

        public ReferralCodeFragmentReceiver(ReferralCodeFragment theFragment)
        {
            this.fragment = theFragment;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every delivered action is logged under an empty tag.
            Log.i("", "ReferralCodeFragmentReceiver Got Intent Action [" + intent.getAction() + "]");

            // The filter already limits delivery to this action; the check guards the refresh path
            // anyway.
            if (intent.getAction().equals("com.valvazo.Autowash.WEB_SERVICE_APP_CONTENT_RECEIVED"))
            {
                String sSource = intent.getStringExtra("com.valvazo.Autowash.SOURCE");

                // Putting the constant first makes a missing source extra compare false instead of
                // throwing, and broadcasts from other sources are ignored.
                if ("com.valvazo.Autowash.SOURCE_REFERRAL_CODE_REFRESH".equals(sSource))
                {
                    // This rebuilds the label and messages from the app content that has just been
                    // received.
                    fragment.refreshView();
                }
            }
        }
    }
}
