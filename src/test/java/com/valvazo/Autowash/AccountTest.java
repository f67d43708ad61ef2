/*
 * Robolectric tests that drive the account screens through the real TabsActivity UI: sign-up,
 * sign-in, password reset, settings, phone number and referral code. Helpers from AppLauncher
 * start the app, type and click, and each test checks the outcome both on screen and in the Store
 * that the app's requests reach, sometimes also in the recorded request list. Replies can arrive
 * after the looper looks idle, so checks that follow a request poll with waitFor. dialogText waits
 * for each alert and dismisses it, so the next step starts with no dialog open.
 */
package com.valvazo.Autowash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.activities.TermsPrivacyActivity;
import com.valvazo.Autowash.fragments.AccountSignInFragment;
import com.valvazo.Autowash.fragments.ReferralCodeFragment;
import com.valvazo.Autowash.fragments.SettingsFragment;
import com.valvazo.Autowash.server.AccountEndpoints;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.server.WebServiceStandIn;
import com.valvazo.Autowash.utilities.AppManager;

import org.json.JSONObject;

import java.util.concurrent.Callable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Starts the app as Jordan (signed in as sign-in leaves it) at that location ("" for none). */
    static TabsActivity startSignedIn(String locationId) {
        // The signed-in keys go into the preferences before startApp, so the activity reads them
        // when it launches; the location key is written only for a non-empty id.
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com").put("KEY_USER_FIRST_NAME", "Jordan");
        if (!locationId.isEmpty()) prefs().put("KEY_LOCATION_ID", locationId);
        return (TabsActivity) startApp(true);
    }

    /** Taps the More tab, then the row of that title (scrolling the list to it). */
    static Fragment tapMoreRow(TabsActivity tabs, String title) {
        click(findText(tabs, "More"));
        ListView list = (ListView) tabs.findViewById(R.id.listview_more);
        // The More list lays out only the rows in view, so a row further down has no view yet; the
        // loop selects each position in turn and idles so that row gets bound before its title is
        // searched.
        for (int i = 0; i < list.getCount(); i++) {
            list.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = findText(list, title);
            if (row != null) {
                click(row);
                return currentFragment(tabs);
            }
        }
        // Reaching this line means no position showed the title; the screen's text goes into the
        // message to help find the cause.
        throw new AssertionError("No More row " + title + "\n" + screenText(tabs));
    }

    static TextView field(Activity activity, int id, String text) {
        TextView field = (TextView) activity.findViewById(id);
        type(field, text);
        return field;
    }

    /** Runs the looper until the condition holds (a reply may come after idle() saw quiet). */
    static boolean waitFor(Callable<Boolean> condition) {
        try {
            // Runs up to 40 idle rounds, then checks one last time and returns that result, so
            // false means the condition never held. For example, if the condition first holds
            // after the second idle, the loop stops and true is returned.
            for (int i = 0; i < 40 && !condition.call(); i++) idle();
            return condition.call();
        } catch (Exception e) {
            // Callable.call declares Exception, so anything it throws is wrapped and the lambdas
            // can be used inside plain assertions.
            throw new RuntimeException(e);
        }
    }

    /** A value of the app content's settings as the app now holds it. */
    static String setting(String key) {
        // Reads appContent at the moment of the call, so it reflects content the app reloaded
        // after a settings change.
        return AppManager.getInstance().appContent.optJSONObject("settings").optString(key);
    }

    /** Taps the button and tells whether the icon started its wiggle. */
    static boolean wiggles(Activity activity, View button, int iconId) {
        button.performClick();
        // The animation is read right after the click and before idle() lets the looper run, which
        // is why the check comes before idle.
        boolean wiggled = activity.findViewById(iconId).getAnimation() != null;
        idle();
        return wiggled;
    }

    /** The title and message of the dialog that opens ("title: message"); dismisses it. */
    static String dialogText() {
        waitFor(() -> openDialog() != null);
        AlertDialog dialog = (AlertDialog) openDialog();
        assertNotNull("no dialog", dialog);
        // Title and message are joined with ": "; tests match the result either whole or by its
        // prefix.
        String text = shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
        // Dismissed so that a later openDialog call does not find this same dialog again.
        dialog.dismiss();
        return text;
    }

    /** Fills the sign-up form as Alex Morgan with that e-mail and taps Sign Up. */
    static void signUpAlex(TabsActivity tabs, String email) {
        field(tabs, R.id.account_sign_up_input_first_name, "Alex");
        field(tabs, R.id.account_sign_up_input_last_name, "Morgan");
        field(tabs, R.id.account_sign_up_input_email_address, email);
        field(tabs, R.id.account_sign_up_input_birthday, "0512");
        field(tabs, R.id.account_sign_up_input_password, "clean99");
        click(tabs.findViewById(R.id.button_account_sign_up));
    }

    @Test
    public void signUpFromSettingsLogsInAndReturnsToSettings() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Settings");
        click(findText(tabs, "Sign Up / Sign In"));
        click(findText(tabs, "Join Now"));
        signUpAlex(tabs, "Alex.Morgan@example.com");

        // The sign-up reply is asynchronous, so the test waits for the Settings screen rather than
        // checking at once.
        assertTrue(screenText(tabs), waitFor(() -> currentFragment(tabs) instanceof SettingsFragment));
        assertNotNull(screenText(tabs), findText(tabs, "Alex"));
        assertNotNull(findText(tabs, "Alex.Morgan@example.com"));
        // The account is looked up by the lower-cased address while the screen shows it as typed,
        // so the sign-up stores the e-mail lower-cased.
        JSONObject account = Store.get().account("alex.morgan@example.com");
        assertEquals("clean99", account.optString("password"));
        assertEquals("Morgan", account.optString("lastName"));
        assertEquals("0512", account.optString("birthday"));
        // Sign-up also gives the new account a referral code, checked here only for being
        // non-empty.
        assertFalse(account.optString("referralCode").isEmpty());

        // Terms & Privacy opens its page
        click(findText(tabs, "Sign Out"));
        ((AlertDialog) openDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Signing out, confirmed through the dialog's positive button, brings the Sign Up / Sign
        // In row back so the sign-up form and its terms link can be reached again.
        idle();
        click(findText(tabs, "Sign Up / Sign In"));
        click(findText(tabs, "Join Now"));
        click(findText(tabs, "Terms and Privacy"));
        // Under Robolectric the tap only records the intent, so the test starts
        // TermsPrivacyActivity itself with that intent and checks the URL its WebView loaded.
        Intent terms = shadowOf(tabs).getNextStartedActivity();
        assertEquals(TermsPrivacyActivity.class.getName(), terms.getComponent().getClassName());
        TermsPrivacyActivity page = start(TermsPrivacyActivity.class, terms);
        assertEquals("https://www.onboarding-service.example/terms/app-terms-privacy.html",
                shadowOf((WebView) page.findViewById(R.id.webview_terms_privacy)).getLastLoadedUrl());
    }

    @Test
    public void signUpMistakesShowTheirMessages() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Settings");
        click(findText(tabs, "Sign Up / Sign In"));
        click(findText(tabs, "Join Now"));
        View signUp = tabs.findViewById(R.id.button_account_sign_up);
        // Clearing the recorded requests here lets the later check prove that none of the rejected
        // inputs reached the server.
        WebServiceStandIn.requests().clear();

        // Each field's check wiggles its icon and sends nothing
        field(tabs, R.id.account_sign_up_input_first_name, "A");
        // A one-letter first name is rejected with the avatar wiggle, while a name containing a
        // space gets a question dialog instead.
        assertTrue(wiggles(tabs, signUp, R.id.img_sign_up_avatar));
        field(tabs, R.id.account_sign_up_input_first_name, "Alex Morgan");
        click(signUp);
        assertTrue(dialogText().startsWith("Quick Question...: Is \"Alex Morgan\" your first name"));
        field(tabs, R.id.account_sign_up_input_first_name, "Alex");
        assertTrue(wiggles(tabs, signUp, R.id.img_sign_up_avatar_last_name));
        field(tabs, R.id.account_sign_up_input_last_name, "Morgan");
        field(tabs, R.id.account_sign_up_input_email_address, "alex.morgan@example");
        assertTrue(wiggles(tabs, signUp, R.id.img_sign_up_email));
        field(tabs, R.id.account_sign_up_input_email_address, "jordan.lee@example.com");
        field(tabs, R.id.account_sign_up_input_birthday, "5/12");
        click(signUp);
        // The birthday must be exactly four digits, so "5/12" gets a dialog; clearing the field
        // lets the check pass, as the next failure is the password's.
        assertTrue(dialogText().startsWith("Oops!: Just enter four digits"));
        field(tabs, R.id.account_sign_up_input_birthday, "");
        field(tabs, R.id.account_sign_up_input_password, "abc");
        // Three characters fail the password check and four pass it in the step below.
        assertTrue(wiggles(tabs, signUp, R.id.img_sign_up_password));
        assertTrue(WebServiceStandIn.requests().toString(), WebServiceStandIn.requests().isEmpty());

        // An email already taken: the stand-in's message
        field(tabs, R.id.account_sign_up_input_password, "abcd");
        click(signUp);
        // With every field valid the request goes out; the address that is already taken gets the
        // server's message, and the stored password stays unchanged.
        assertEquals("Oops!: An account already exists for jordan.lee@example.com. Please sign in instead.", dialogText());
        assertEquals("wash1234", Store.get().account("jordan.lee@example.com").optString("password"));
    }

    @Test
    public void signInChecksThePassword() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Settings");
        click(findText(tabs, "Sign Up / Sign In"));
        click(findText(tabs, "Sign In"));
        assertTrue(currentFragment(tabs) instanceof AccountSignInFragment);
        field(tabs, R.id.account_sign_in_input_email_address, "jordan.lee@example.com");
        field(tabs, R.id.account_sign_in_input_password, "wash0000");
        click(tabs.findViewById(R.id.button_account_sign_in));
        // A wrong password keeps the sign-in screen open, and the right one moves to Settings and
        // sets the logged-in preference.
        assertEquals("Oops!: The password you entered is incorrect. Please try again.", dialogText());
        assertTrue(currentFragment(tabs) instanceof AccountSignInFragment);

        field(tabs, R.id.account_sign_in_input_password, "wash1234");
        click(tabs.findViewById(R.id.button_account_sign_in));
        assertTrue(waitFor(() -> currentFragment(tabs) instanceof SettingsFragment));
        assertNotNull(screenText(tabs), findText(tabs, "Jordan"));
        // The prefs helper returns values as strings, so the boolean is compared with "true".
        assertEquals("true", prefs().get("KEY_USER_LOGGED_IN"));
    }

    @Test
    public void resetPasswordForKnownAndUnknownEmails() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Settings");
        click(findText(tabs, "Sign Up / Sign In"));
        click(findText(tabs, "Sign In"));
        click(findText(tabs, "Forgot Password"));
        field(tabs, R.id.reset_password_input_email_address, "nobody@example.com");
        click(tabs.findViewById(R.id.button_reset_password));
        // An unknown address gets the not-found dialog and the form stays open for another try.
        assertEquals("Oops!: We couldn't find an account for nobody@example.com.", dialogText());

        field(tabs, R.id.reset_password_input_email_address, "jordan.lee@example.com");
        click(tabs.findViewById(R.id.button_reset_password));
        waitFor(() -> openDialog() != null);
        AlertDialog done = (AlertDialog) openDialog();
        assertEquals("Your Password is Reset", shadowOf(done).getTitle().toString());
        // The neutral button of the success dialog returns to the sign-in screen.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(currentFragment(tabs) instanceof AccountSignInFragment);
        // The reset record holds the generated password, which must equal the account's new
        // password and differ from the old one.
        String newPassword = Store.get().list("passwordresets").optJSONObject(0).optString("newPassword");
        assertEquals(newPassword, Store.get().account("jordan.lee@example.com").optString("password"));
        assertNotEquals("wash1234", newPassword);
    }

    @Test
    public void settingsSavesPushChangesPasswordAndSignsOut() {
        TabsActivity tabs = startSignedIn("");
        tapMoreRow(tabs, "Settings");
        assertNotNull(findText(tabs, "jordan.lee@example.com"));
        Switch push = (Switch) tabs.findViewById(R.id.switch_settings_row_push_notifications);
        assertTrue(push.isChecked());
        click(push);
        JSONObject device = Store.get().device(prefs().get("KEY_DEVICE_ID"));
        // The switch sends a device update; the test first waits for the stored flag to read N,
        // then for the reloaded content, and only then reopens Settings to read the switch.
        assertTrue(waitFor(() -> device.optString("enablePushNotifications").equals("N")));
        waitFor(() -> setting("enablePushNotifications").equals("N"));
        tapMoreRow(tabs, "Settings");
        assertFalse(((Switch) tabs.findViewById(R.id.switch_settings_row_push_notifications)).isChecked());

        click(findText(tabs, "Change Password"));
        field(tabs, R.id.input_current_password, "wrong1");
        field(tabs, R.id.input_new_password, "shine55");
        field(tabs, R.id.input_confirm_new_password, "shine55");
        click(tabs.findViewById(R.id.button_change_password));
        // A wrong current password is refused with an Error dialog and the account keeps its old
        // password until the correct one is entered.
        assertEquals("Error: Your current password is incorrect. Please try again.", dialogText());
        field(tabs, R.id.input_current_password, "wash1234");
        field(tabs, R.id.input_new_password, "shine55");
        field(tabs, R.id.input_confirm_new_password, "shine55");
        click(tabs.findViewById(R.id.button_change_password));
        assertTrue(dialogText().startsWith("Success!"));
        assertEquals("shine55", Store.get().account("jordan.lee@example.com").optString("password"));

        tapMoreRow(tabs, "Settings");
        // Cleared just before signing out, so the recorded calls below come only from the
        // sign-out.
        WebServiceStandIn.requests().clear();
        click(findText(tabs, "Sign Out"));
        ((AlertDialog) openDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(findText(tabs, "Sign Up / Sign In"));
        assertNull(findText(tabs, "jordan.lee@example.com"));
        assertEquals("false", prefs().get("KEY_USER_LOGGED_IN"));
        String calls = WebServiceStandIn.requests().toString();
        // Signing out reloads the app content with an empty email in the request, which the
        // recorded calls show.
        assertTrue(calls, calls.contains("getappcontent.php") && calls.contains("\"email\":\"\""));
    }

    @Test
    public void phoneNumberIsUpdatedWhereTheContentShowsTheRow() {
        // North Lamar (102) has no SMS verification, so Settings shows the phone row
        TabsActivity tabs = startSignedIn("102");
        tapMoreRow(tabs, "Settings");
        // The row title joins the word Phone with the number stored on the account.
        click(findText(tabs, "Phone +15125550143"));
        field(tabs, R.id.input_phone_number, "5125550188");
        click(tabs.findViewById(R.id.button_save_phone_number));
        assertTrue(dialogText().startsWith("Update Successful"));
        assertEquals("5125550188", Store.get().account("jordan.lee@example.com").optString("phone"));
        // The new number must reach the reloaded settings before going back, so the row shows it.
        waitFor(() -> setting("phoneNumber").equals("5125550188"));
        click(tabs.findViewById(R.id.img_phone_number_back_button));
        assertNotNull(screenText(tabs), findText(tabs, "Phone 5125550188"));
    }

    @Test
    public void referralCodeAndHistoryGrowWhenTheCodeIsUsed() {
        TabsActivity tabs = startSignedIn("");
        assertTrue(tapMoreRow(tabs, "Refer a Friend") instanceof ReferralCodeFragment);
        assertNotNull(screenText(tabs), findText(tabs, "JORDAN25"));
        click(tabs.findViewById(R.id.button_referral_email_invite));
        // The e-mail invite goes through a chooser, so the test unwraps EXTRA_INTENT to read the
        // message text.
        Intent email = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("'JORDAN25'"));
        click(findText(tabs, "Referral History"));
        assertNotNull(screenText(tabs), findText(tabs, "Casey"));
        assertEquals(1, ((ListView) tabs.findViewById(R.id.listview_referral_history)).getCount());

        // Another account takes Jordan's code (as processreferralcode.php records it)
        synchronized (Store.get()) {
            // Held on the Store so the change does not interleave with requests the app may be
            // serving at that moment.
            AccountEndpoints.addReferral(AccountEndpoints.accountWithReferralCode("jordan25"), "jordan.lee@example.com", "test");
        }
        // Going back and reopening the history makes the screen fetch again, so the count goes
        // from 1 to 2.
        click(tabs.findViewById(R.id.img_referral_history_back_button));
        click(findText(tabs, "Referral History"));
        assertEquals(2, ((ListView) tabs.findViewById(R.id.listview_referral_history)).getCount());
    }

    @Test
    public void aNewMemberSignedUpFromReferralsGetsTheirOwnCode() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Refer a Friend");
        assertNotNull(screenText(tabs), findText(tabs, "Your Bonus Awaits"));
        click(findText(tabs, "Join Now"));
        field(tabs, R.id.account_sign_up_input_first_name, "Riley");
        field(tabs, R.id.account_sign_up_input_last_name, "Park");
        field(tabs, R.id.account_sign_up_input_email_address, "riley.park@example.com");
        field(tabs, R.id.account_sign_up_input_password, "bubbles");
        click(tabs.findViewById(R.id.button_account_sign_up));
        // Signing up from the referral screen returns there instead of going to Settings.
        assertTrue(waitFor(() -> currentFragment(tabs) instanceof ReferralCodeFragment));
        String code = Store.get().account("riley.park@example.com").optString("referralCode");
        // The new code starts with the first name in upper case.
        assertTrue(code.startsWith("RILEY"));
        assertNotNull(screenText(tabs), findText(tabs, code));
    }
}
