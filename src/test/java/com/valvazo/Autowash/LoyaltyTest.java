/*
 * Exercises the loyalty features under Robolectric: stamp codes and a full stamp card, the free
 * reward, points redemption, usage history and the member QR code. Most tests start signed in as
 * the seeded member at a chosen location by putting preferences in place before startApp. They
 * then act through taps, dialogs and alert buttons, and check both what is on screen and what the
 * Store recorded. LoyaltyEndpoints adds points or usage on the server side, and a resume cycle
 * makes the app show what changed.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.LoyaltyFragment;
import com.valvazo.Autowash.fragments.RedeemFreeRewardFragment;
import com.valvazo.Autowash.fragments.RedeemLoyaltyFragment;
import com.valvazo.Autowash.server.LoyaltyEndpoints;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.server.WebServiceStandIn;
import com.valvazo.Autowash.utilities.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyTest {

    /** Starts the app signed in (as sign-in leaves it) as the seeded member at that location. */
    static TabsActivity signedIn(String locationId) {
        // The preferences are written before startApp so the first screens are built signed in and
        // for this location.
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com")
                .put("KEY_USER_FIRST_NAME", "Jordan").put("KEY_LOCATION_ID", locationId);
        return (TabsActivity) startApp(true);
    }

    /** Then taps More and the named row. */
    static TabsActivity openFromMore(String locationId, String row) {
        TabsActivity tabs = signedIn(locationId);
        click(findText(tabs, "More"));
        tapRow((ListView) tabs.findViewById(R.id.listview_more), row);
        return tabs;
    }

    /** Taps the list row that shows that text, scrolled into view as a finger would. */
    static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, text) != null) {
                // Scrolls to the row before clicking, so the row is on screen as it would be for a
                // finger; the click passes the adapter's own item id.
                list.setSelection(i);
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("No row " + text);
    }

    static int stars(TabsActivity tabs) {
        // Counts every TextView in the window whose whole text is the star character, which gives
        // the number of filled stamps.
        return count(tabs.getWindow().getDecorView(), "\u2605");
    }

    static int count(View view, String text) {
        // Only an exact match of the whole text counts, and child views are visited recursively,
        // so a star inside a longer label is not counted.
        int n = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) n += count(((ViewGroup) view).getChildAt(i), text);
        return n;
    }

    static void enterStampCode(TabsActivity tabs, String code) {
        click(findText(tabs, "Stamp Me"));
        Dialog dialog = openDialog();
        type((EditText) dialog.findViewById(R.id.input_loyalty_security_code), code);
        click(dialog.findViewById(R.id.button_loyalty_security_code_ok));
    }

    static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert has been created or the latest one has been dismissed, so
        // callers can also check that no alert is showing.
        return alert != null && alert.isShowing() ? String.valueOf(shadowOf(alert).getMessage()) : null;
    }

    static void answer(int button) {
        // Presses a button on the most recent alert and lets the result run on the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void stampCardTakesTheStoreCodeAndAFullCardIsRedeemed() {
        TabsActivity tabs = openFromMore("101", "Stamp Card");
        // The seeded member starts with 5 stamps at location 101; three valid codes bring the card
        // to 8 stamps.
        assertEquals(5, stars(tabs));
        enterStampCode(tabs, "4821");
        assertEquals(6, stars(tabs));
        enterStampCode(tabs, "4821");
        enterStampCode(tabs, "4821");
        // The eighth stamp fills the card: Redeem Reward opens
        assertTrue(currentFragment(tabs) instanceof RedeemLoyaltyFragment);
        assertNotNull(findText(tabs, "Collect 8 stamps and your next Ultimate Wash is on us."));
        click(findText(tabs, "Redeem"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(currentFragment(tabs) instanceof LoyaltyFragment);
        // After the redemption is confirmed, the card is empty both on screen and in the Store's
        // stamps table.
        assertEquals(0, stars(tabs));
        assertEquals(0, Store.get().table("stamps").optInt("jordan.lee@example.com"));
    }

    @Test
    public void aWrongOrMissingCodeShowsTheMessageAndAddsNoStamp() {
        TabsActivity tabs = openFromMore("101", "Stamp Card");
        // A code is only valid at its own location, so this code is refused here.
        enterStampCode(tabs, "7350"); // North Lamar's code, not Riverside's
        assertEquals("That security code is not valid. Please ask a team member for today's code.", alertMessage());
        answer(AlertDialog.BUTTON_NEUTRAL);
        // A code of spaces only is treated as a missing code, not as a wrong one.
        enterStampCode(tabs, "  ");
        assertEquals("Please be sure to enter a security code in order to add a stamp.", alertMessage());
        // Neither attempt changes the stored count, which stays at the starting 5.
        assertEquals(5, Store.get().table("stamps").optInt("jordan.lee@example.com"));
        assertEquals(5, stars(tabs));
    }

    @Test
    public void anActiveFreeRewardOpensFirstAndIsUsedUpOnce() throws Exception {
        TabsActivity tabs = openFromMore("102", "Stamp Card");
        // At location 102 an active free reward is shown before the stamp card.
        assertTrue(currentFragment(tabs) instanceof RedeemFreeRewardFragment);
        assertNotNull(findText(tabs, "Thanks for being a North Lamar regular: enjoy one free 10-minute vacuum on us."));
        click(findText(tabs, "Redeem"));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Show this screen to the attendant at the vacuum island to get your free vacuum token.", alertMessage());
        answer(AlertDialog.BUTTON_NEUTRAL);
        // Redeemed: the refreshed content no longer offers it and the stamp card shows
        assertEquals("N", AppManager.getInstance().appContent.getJSONObject("freereward").getString("active"));
        assertTrue(currentFragment(tabs) instanceof LoyaltyFragment);
        assertEquals(5, stars(tabs));
        // The server records the redeemed reward's id under the member's email.
        assertEquals("[\"spring-vacuum-102\"]", Store.get().table("freerewardsredeemed").optJSONArray("jordan.lee@example.com").toString());
    }

    static View rewardRow(TabsActivity tabs, String title) {
        // The title's parent view is the reward row, which holds that reward's Redeem button.
        return (View) findText(tabs, title).getParent();
    }

    @Test
    public void pointsRedeemOnlyWhenCoveredAndLowerTheBalance() {
        TabsActivity tabs = signedIn("101");
        click(findText(tabs, "Rewards"));
        assertEquals("120", ((TextView) tabs.findViewById(R.id.text_loyalty_points_balance)).getText().toString());
        // 150 points needed, 120 held
        click(rewardRow(tabs, "$5.00 Wash Wallet Credit").findViewById(R.id.button_loyalty_points_reward_redeem));
        // Worked number: the credit costs 150 points and the member holds 120, so 150 - 120 = 30
        // more are needed.
        assertEquals("Not enough points yet! You need 30 more points to redeem.", alertMessage());
        answer(AlertDialog.BUTTON_NEUTRAL);
        click(rewardRow(tabs, "Free Tire Shine").findViewById(R.id.button_loyalty_points_reward_redeem));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You just redeemed your Free Tire Shine. Enjoy!", alertMessage());
        // The tire shine costs 100 points, so the balance drops from 120 to 20, both on screen and
        // on the account.
        assertEquals("20", ((TextView) tabs.findViewById(R.id.text_loyalty_points_balance)).getText().toString());
        assertEquals(20, Store.get().account("jordan.lee@example.com").optInt("loyaltyPoints"));
    }

    @Test
    public void earnedPointsBuyWalletCredit() {
        TabsActivity tabs = signedIn("101");
        // A $16 wash earns 160 points; the user comes back to the app
        LoyaltyEndpoints.addPointsForAmount("jordan.lee@example.com", 16.00);
        // Cycles the most recently started activity through a pause-to-resume cycle, as if the
        // user came back, so the new balance is fetched.
        started.get(started.size() - 1).pause().stop().restart().start().resume();
        idle();
        click(findText(tabs, "Rewards"));
        assertEquals("280", ((TextView) tabs.findViewById(R.id.text_loyalty_points_balance)).getText().toString());
        click(rewardRow(tabs, "$5.00 Wash Wallet Credit").findViewById(R.id.button_loyalty_points_reward_redeem));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You just added $5.00 to your account balance (wallet). Enjoy!", alertMessage());
        // Redeeming the credit costs 150 points (280 - 150 = 130) and adds $5.00 to the wallet,
        // whose balance becomes 30.00.
        assertEquals("130", ((TextView) tabs.findViewById(R.id.text_loyalty_points_balance)).getText().toString());
        assertEquals(30.00, Store.get().account("jordan.lee@example.com").optDouble("balance"), 0.001);
    }

    @Test
    public void usageHistoryListsRecordedWashesNewestFirst() {
        TabsActivity tabs = signedIn("103");
        // A one-time wash bought at Round Rock, as the wash-code endpoints record it
        LoyaltyEndpoints.addUsage("jordan.lee@example.com", "103", "purchase", "Ultimate Wash", "18.00");
        click(findText(tabs, "More"));
        tapRow((ListView) tabs.findViewById(R.id.listview_more), "Usage History");
        ListView list = (ListView) tabs.findViewById(R.id.listview_car_wash_usage);
        // Three seeded usage records plus the one just added; the new purchase comes first as the
        // newest.
        assertEquals(4, list.getAdapter().getCount());
        String[][] rows = {
                {"Ultimate Wash", "Bright Bay - Round Rock", "One-Time Purchase ($18.00)"},
                {"Basic Wash", "Bright Bay - Riverside", "Fleet Account Use"},
                {"Unlimited Ultimate", "Bright Bay - North Lamar", "Membership Use"},
                {"Deluxe Wash", "Bright Bay - Riverside", "One-Time Purchase ($14.00)"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            for (String text : rows[i]) assertNotNull(text, findText(row, text));
        }
    }

    @Test
    public void memberQrCodeShowsTheUsersCodeAtFullBrightness() throws Exception {
        TabsActivity tabs = openFromMore("101", "My Member Code");
        assertNotNull(findText(tabs, "Welcome, Jordan!"));
        assertNotNull(findText(tabs, "Show this code to the attendant to check in."));
        String userId = Store.get().account("jordan.lee@example.com").getString("userId");
        assertEquals(userId, ((TextView) tabs.findViewById(R.id.text_car_wash_scan_qr_code_id)).getText().toString());
        // Picasso hands over its decoded images in batches 200 ms apart
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle();
        assertNotNull(((ImageView) tabs.findViewById(R.id.img_car_wash_scan_qr_code)).getDrawable());
        // The screen brightness is set to full so that the code can be scanned.
        assertEquals(1f, tabs.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(WebServiceStandIn.requests().toString().contains("getqrcode.php {\"appid\":\"YOUR_APP_ID\",\"email\":\"jordan.lee@example.com\"}"));
    }

    @Test
    public void memberCodeShowsTheNewMembersIdRightAfterSignUp() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        click(findText(tabs, "More"));
        tapRow((ListView) tabs.findViewById(R.id.listview_more), "My Member Code");
        // Join Now on the member code screen leads to sign-up; once it completes, the member code
        // screen shows the new account.
        click(findText(tabs, "Join Now"));
        AccountTest.signUpAlex(tabs, "alex.morgan@example.com");
        assertNotNull(screenText(tabs), findText(tabs, "Welcome, Alex!"));
        String userId = Store.get().account("alex.morgan@example.com").optString("userId");
        // The id must not be empty, so the check below cannot pass just because both sides are
        // empty.
        assertFalse(userId.isEmpty());
        assertEquals(userId, ((TextView) tabs.findViewById(R.id.text_car_wash_scan_qr_code_id)).getText().toString());
    }

    @Test
    public void aSignedOutUserIsSentToSignIn() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        // Opens the member code screen directly while signed out; it shows the sign-in prompt
        // instead of a code.
        openScreen(tabs, "CarWashScanQrCode", null);
        assertNotNull(screenText(tabs), findText(tabs, "Your Benefits Await"));
        assertNotNull(findText(tabs, "Sign In"));
    }
}
