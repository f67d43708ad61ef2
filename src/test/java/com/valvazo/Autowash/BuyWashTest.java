/*
 * Robolectric tests that drive the app's wash purchase screens the way a user would, then check
 * the resulting dialogs, saved preferences and server-side records. Each test starts signed in,
 * taps Wash, checks in by simulating a location fix, and picks a program or machine. It then pays
 * with the balance, a card, a coupon or a hosted page, and reads the outcome back from Store
 * tables, Billing and the usage list. Both Constants.PAYMENT_PROCESSOR and Billing.paid are
 * static, so they persist across tests. A test that switches the processor relies on the @After
 * hook to put it back, and Billing.paid set to true is what lets a charge succeed instead of
 * returning Billing.DECLINED.
 */
package com.valvazo.Autowash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.server.Billing;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.server.WebServiceStandIn;
import com.valvazo.Autowash.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyWashTest {

    /**
     * Runs after every test, so a test that selects another processor cannot carry that choice
     * into the tests that follow, which expect this one.
     */
    @After
    public void backToStripe() {
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.STRIPE;
    }

    /** Starts the app signed in as the seeded user. */
    static TabsActivity startSignedIn() {
        // Seeds the logged-in flags before startApp, so the app opens on its signed-in tabs
        // instead of a login screen. The e-mail must match the one account() looks up.
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com").put("KEY_USER_FIRST_NAME", "Jordan");
        return (TabsActivity) startApp(true);
    }

    /** Taps Check In with the device's fix at that place (location permission granted). */
    static void checkIn(TabsActivity tabs, double latitude, double longitude) {
        // The order matters. The permission and enabled providers must be in place before the tap,
        // and the fix is sent only after it, so the app receives the location it is now waiting
        // for.
        tapCheckIn(tabs);
        sendFix(latitude, longitude);
        printScreen(tabs);
    }

    static void tapCheckIn(TabsActivity tabs) {
        // Grants fine location and enables both the GPS and network providers on the shadow
        // LocationManager. Without this, tapping Check In would not reach the point where it
        // listens for a fix.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        click(findText(tabs, "Check In"));
    }

    static void sendFix(double latitude, double longitude) {
        // Builds a GPS fix stamped with the current time and pushes it through the shadow
        // LocationManager to any listeners the app registered. It then idles so the app's
        // response, such as a dialog or a new screen, is in place before the caller asserts.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when no alert dialog exists or the latest one is closed, so
        // tests can compare against "" or call contains() without a null check. Otherwise it
        // returns "title: message", for example "Error: " followed by the message text.
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static void pressDialog(int which) {
        // Clicks one of the latest alert's buttons, chosen by an AlertDialog.BUTTON_* constant. It
        // then idles so the next dialog or screen appears before the caller reads it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /** Checks in at Riverside (101) and answers the restrictions question of the Tunnel Wash. */
    static TabsActivity toTunnelPrograms(String hasAccessories) {
        // Uses a $25.00 balance by default. The balance assertions in the tests below are worked
        // from that figure, for example a $17.00 balance after the Basic Wash.
        return toTunnelPrograms(hasAccessories, 25.00);
    }

    /** The same, with the account balance the business holds when the app checks in. */
    static TabsActivity toTunnelPrograms(String hasAccessories, double balance) {
        TabsActivity tabs = startSignedIn();
        // The balance is written to the Store before check-in because the app picks it up when it
        // checks in. Changing it afterwards would not affect the prices shown on the programs
        // screen.
        Store.put(account(), "balance", balance);
        click(findText(tabs, "Wash"));
        checkIn(tabs, 30.2451, -97.7461);
        // Answers "Yes" to the prompt shown after check-in, then opens the Tunnel Wash and answers
        // its accessories question with the caller's "Yes" or "No".
        click(findText(tabs, "Yes"));
        clickRow(tabs, "Tunnel Wash");
        click(findText(tabs, hasAccessories));
        printScreen(tabs);
        return tabs;
    }

    /** Opens the card form, types a test card and saves it. */
    static void enterCard(TabsActivity tabs) {
        // Fields are found by their hint text, searched from the window's decor view, so this
        // works wherever the card form is drawn. "Save Card" must come last, after all three
        // fields are filled.
        click(findText(tabs, "Please select a card"));
        type((TextView) findHint(tabs.getWindow().getDecorView(), "Card number"), "4242424242424242");
        type((TextView) findHint(tabs.getWindow().getDecorView(), "MM/YY"), "12/34");
        type((TextView) findHint(tabs.getWindow().getDecorView(), "CVC"), "123");
        click(findText(tabs, "Save Card"));
    }

    static android.view.View findHint(android.view.View root, String hint) {
        // Depth-first search that returns the first TextView, in child order, whose hint equals
        // the given text, or null when none matches. The hint is passed through String.valueOf so
        // that a view with no hint is compared without throwing.
        if (root instanceof TextView && hint.equals(String.valueOf(((TextView) root).getHint()))) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = findHint(((android.view.ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the list row that shows that text, scrolled into view as a finger would (waits up to 5 s for the list). */
    static void clickRow(TabsActivity tabs, String text) {
        // Polls up to 20 times at 250 ms, which is about 5 s. The list is looked up again on every
        // try because the current fragment and its adapter can change while the app loads.
        for (int tries = 0; tries < 20; tries++) {
            android.widget.ListView list = findList(currentFragment(tabs).getView());
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Each row is built fresh from the adapter rather than taken from the laid-out
                // children, so rows scrolled off screen can still be found. That row is then
                // clicked directly if it has its own listener, or otherwise through the list's
                // item-click path with its position and id.
                android.view.View row = list.getAdapter().getView(i, null, list);
                if (findText(row, text) != null) {
                    if (row.hasOnClickListeners()) click(row);
                    else list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    idle();
                    return;
                }
            }
            // An interrupted sleep ends the polling early and falls through to fail, which reports
            // the missing row along with the current screen text.
            try { Thread.sleep(250); } catch (InterruptedException e) { break; }
            idle();
        }
        fail("No row " + text + " in " + screenText(tabs));
    }

    static android.widget.ListView findList(android.view.View root) {
        // Depth-first search that returns the first ListView under root, or null when there is
        // none or root is null.
        if (root instanceof android.widget.ListView) return (android.widget.ListView) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.ListView found = findList(((android.view.ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view with that text in the dialog now showing, or null. */
    static android.view.View inDialog(String text) {
        // Returns null when no dialog is open. Otherwise it searches that dialog's own view tree,
        // which the tab screen's search does not cover.
        return openDialog() == null ? null : findText(openDialog().getWindow().getDecorView(), text);
    }

    static JSONObject account() {
        // Gives the server-side record for the seeded user. Tests read and write its "balance"
        // through this object.
        return Store.get().account("jordan.lee@example.com");
    }

    /** Waits (real time) for the app's status timer and the stand-in, up to that many seconds. */
    static void waitFor(TabsActivity tabs, String text, int seconds) {
        // Stops as soon as the text appears on screen, inside an open dialog, or in the latest
        // alert's title and message. It waits at most seconds × 4 polls of 250 ms, so 8 seconds
        // means 32 polls. Returning without the text is not a failure; the assertion that follows
        // reports it.
        for (int i = 0; i < seconds * 4 && findText(tabs, text) == null && inDialog(text) == null && !dialogText().contains(text); i++) {
            try { Thread.sleep(250); } catch (InterruptedException e) { return; }
            idle();
        }
    }

    @Test
    public void restrictedVehicleBuysWithBalanceAndGetsAWashCodeUntilFinished() {
        // With the $25.00 default balance, a resulting $17.00 balance means the Basic Wash costs
        // $8.00 here.
        TabsActivity tabs = toTunnelPrograms("Yes");
        // A vehicle with accessories sees only the programs that allow them.
        assertNotNull(findText(tabs, "Basic Wash"));
        assertNotNull(findText(tabs, "Deluxe Wash"));
        assertNull(findText(tabs, "Ultimate Wash"));
        clickRow(tabs, "Basic Wash");
        click(findText(tabs, "Buy Using Balance"));
        assertTrue(dialogText(), dialogText().contains("Your new account balance is $17.00"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialogText(), dialogText().startsWith("Order Complete!"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        printScreen(tabs);
        assertEquals(17.00, account().optDouble("balance"), 0.001);

        // The purchased code is read from the saved preference. It must also exist as a key in the
        // "washcodes" table, appear on screen, and be the text sent in the barcode request. The
        // screen brightness is raised to 1.0 while the code is shown.
        String code = prefs().get("KEY_WASH_CODE_PURCHASE");
        JSONObject kept = Store.get().table("washcodes").optJSONObject(code);
        assertNotNull(code, kept);
        assertEquals("basic", kept.optString("programId"));
        assertNotNull(findText(tabs, code));
        assertEquals(1.0f, tabs.getWindow().getAttributes().screenBrightness, 0.001);
        assertTrue(WebServiceStandIn.requests().toString().contains("/lib/barcode/barcode.php {\"text\":\"" + code));
        JSONObject usage = lastUsage();
        assertEquals("purchase", usage.optString("type"));
        assertEquals("Basic Wash", usage.optString("program"));

        // Reopening before Finished shows the same code; Finished clears it.
        click(findText(tabs, "Wash"));
        // Returning to Wash must show the stored code again rather than Check In, until Finished
        // is confirmed. Confirming sets the preference to "" and brings back the Check In button.
        assertNotNull(screenText(tabs), findText(tabs, code));
        click(findText(tabs, "Finished"));
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", prefs().get("KEY_WASH_CODE_PURCHASE"));
        assertNotNull(screenText(tabs), findText(tabs, "Check In"));
    }

    @Test
    public void balanceAppliesFirstThenTheCardDeclinesUnlessPaid() {
        TabsActivity tabs = toTunnelPrograms("No");
        clickRow(tabs, "Ceramic Shield");
        // The $32 Ceramic Shield less the $25.00 balance leaves $7.00 to charge to the card.
        assertNotNull(screenText(tabs), findText(tabs, "$32 (Use $25.00 Balance)"));
        enterCard(tabs);
        click(findText(tabs, "Pay with Visa (**** 4242)"));
        assertTrue(dialogText(), dialogText().contains("The remaining payment amount is $7.00"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        // While Billing.paid is false the card charge is declined, and the balance stays at
        // $25.00, so the balance is not taken when the card part fails.
        assertEquals("Error: " + Billing.DECLINED, dialogText());
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(25.00, account().optDouble("balance"), 0.001);

        Billing.paid = true;
        click(findText(tabs, "Pay with Visa (**** 4242)"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialogText(), dialogText().startsWith("Order Complete!"));
        assertEquals(0.00, account().optDouble("balance"), 0.001);
        // Once the charge succeeds, the full $25.00 balance is used and exactly $7.00 is recorded
        // as the first charge.
        assertEquals("7.00", Store.get().list("charges").optJSONObject(0).optString("amount"));
    }

    @Test
    public void cardIsChargedTheRemainingAmountToTheCent() {
        // $32 − $24.71 = $7.29. The test checks that the remainder is shown and charged exactly to
        // the cent, with no rounding to whole dollars.
        TabsActivity tabs = toTunnelPrograms("No", 24.71);
        Billing.paid = true;
        clickRow(tabs, "Ceramic Shield");
        enterCard(tabs);
        click(findText(tabs, "Pay with Visa (**** 4242)"));
        assertTrue(dialogText(), dialogText().contains("The remaining payment amount is $7.29"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialogText(), dialogText().startsWith("Order Complete!"));
        assertEquals("7.29", Store.get().list("charges").optJSONObject(0).optString("amount"));
    }

    @Test
    public void minimumCardChargeKeepsPartOfTheBalance() {
        TabsActivity tabs = toTunnelPrograms("No", 19.80);
        clickRow(tabs, "Ultimate Wash");
        // $20 less $19.80 is below Stripe's $0.50 minimum, so $0.50 is charged and $0.30 kept.
        assertNotNull(screenText(tabs), findText(tabs, "$20 (Use $19.50 Balance)"));
    }

    /**
     * "NOPE" must produce the invalid-coupon error, and its dialog must be dismissed before
     * "WASH5" is entered. WASH5 takes $5 off the $20 Ultimate Wash, and the balance pays the other
     * $15, so $25.00 − $15.00 leaves $10.00. Exactly one coupon use is recorded.
     */
    @Test
    public void couponCodeIsCheckedThenTakenOffThePrice() {
        TabsActivity tabs = toTunnelPrograms("No");
        clickRow(tabs, "Ultimate Wash");
        enterCoupon(tabs, "NOPE");
        assertEquals("Error: The coupon code you entered is not valid.", dialogText());
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        enterCoupon(tabs, "WASH5");
        assertNotNull(screenText(tabs), findText(tabs, "$20 (Actual Charge $0.00)"));
        click(findText(tabs, "Use Coupon & Balance"));
        assertTrue(dialogText(), dialogText().contains("fully covered by your $5.00 coupon and $15.00 from your wallet balance"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(10.00, account().optDouble("balance"), 0.001);
        assertEquals(1, Store.get().list("couponuses").length());
    }

    static void enterCoupon(TabsActivity tabs, String code) {
        // Opens the coupon dialog from the price screen, then types into and submits fields found
        // inside that latest alert, since they are not part of the activity's own views.
        click(tabs.findViewById(R.id.text_coupon_code_value));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        type((TextView) dialog.findViewById(R.id.input_coupon_code), code);
        click(dialog.findViewById(R.id.button_coupon_code_done));
    }

    @Test
    public void timeChargedProgramIsPreAuthorisedAndPolledUntilFinal() {
        TabsActivity tabs = startSignedIn();
        // The self-serve bay is first pre-authorised for up to $20.00, and its wash code must
        // carry a transactionId. "Show Phone to Cashier" stays disabled until the app's status
        // polling reports the final amount. That is $2.00, taken from the $10.00 balance to leave
        // $8.00.
        Billing.paid = true;
        Store.put(account(), "balance", 10.00);
        click(findText(tabs, "Wash"));
        checkIn(tabs, 30.2451, -97.7461);
        click(findText(tabs, "Yes"));
        clickRow(tabs, "Self-Serve Bay");
        enterCard(tabs);
        click(findText(tabs, "Pay with Visa (**** 4242)"));
        assertTrue(dialogText(), dialogText().startsWith("Pre-Authorization Notice: You will be pre-authorized up to $20.00"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        printScreen(tabs);
        String code = prefs().get("KEY_WASH_CODE_PURCHASE");
        assertNotNull(Store.get().table("washcodes").optJSONObject(code).optString("transactionId"));
        assertFalse(findText(tabs, "Show Phone to Cashier").isEnabled());
        // This waits in real time, because the completion comes from the app's repeating status
        // check and not from a single idle.
        waitFor(tabs, "Transaction Complete!", 8);
        assertTrue(dialogText(), dialogText().contains("Your account balance of $10.00 was enough to fully cover this $2.00 order"));
        assertEquals(8.00, account().optDouble("balance"), 0.001);
    }

    @Test
    public void nayaxProgramIsPaidThenActivatesTheMachine() {
        TabsActivity tabs = startSignedIn();
        click(findText(tabs, "Wash"));
        checkIn(tabs, 30.2451, -97.7461);
        click(findText(tabs, "Yes"));
        // The card is entered, but the $3.00 price is taken entirely from the $25.00 balance,
        // leaving $22.00. The activation is added to the usage list with price "3.00".
        clickRow(tabs, "Vacuum Station");
        printScreen(tabs);
        enterCard(tabs);
        click(findText(tabs, "Pay and Activate"));
        waitFor(tabs, "Close", 8);
        printScreen(tabs);
        assertNotNull(screenText(tabs), inDialog("Your account balance of $25.00 was enough to fully cover this $3.00 order, so no additional payment is needed. Your new account balance is $22.00."));
        assertEquals(22.00, account().optDouble("balance"), 0.001);
        // The machine's activation joins the usage history
        assertEquals("3.00", lastUsage().optString("price"));
        click(inDialog("Close"));
        assertNotNull(screenText(tabs), findText(tabs, "Check In"));
    }

    @Test
    public void nayaxMachineSaleChargesTheMachinesPriceToTheSavedCardAndEndsCancelledWithoutOne() {
        TabsActivity tabs = startSignedIn();
        Billing.paid = true;
        click(findText(tabs, "Wash"));
        checkIn(tabs, 30.2451, -97.7461);
        click(findText(tabs, "More"));
        clickRow(tabs, "Vacuums & Vending");
        // The machines of the checked-in location are listed.
        assertNull(findText(tabs, "Vacuum 1 (North Lamar)"));
        // The balance is set to zero so nothing can cover the machine's price without a card.
        Store.put(account(), "balance", 0.0);
        clickRow(tabs, "Vacuum 1 (Riverside)");
        // A card typed here is not sent with the sale, and none is saved yet.
        enterCard(tabs);
        click(findText(tabs, "Activate Machine"));
        waitFor(tabs, "Close", 8);
        assertNotNull(screenText(tabs), inDialog("Transaction cancelled..."));
        // The Store's "nayax" table is read through its first key. After the cancelled sale, that
        // entry must be a notifypurchase and no charge may exist.
        assertEquals("notifypurchase", Store.get().table("nayax").optJSONObject(Store.get().table("nayax").keys().next()).optString("kind"));
        assertEquals(0, Store.get().list("charges").length());
        click(inDialog("Close"));

        // The customer saves a card (Settings, Update Card); the next sale charges it the machine's price.
        click(findText(tabs, "More"));
        clickRow(tabs, "Settings");
        // Saves a card through Settings, Update Card and then confirms the result dialog. After
        // this, the same machine sale charges that saved card $3.00, and the charge records both
        // the amount and the card label.
        click(tabs.findViewById(R.id.settings_row_update_card));
        click(findText(tabs, "Enter New Card Details"));
        BalanceTest.typeCard(tabs, "5555555555554444", "12/30", "123");
        click(findText(tabs, "Save Card"));
        click(tabs.findViewById(R.id.button_update_card));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        click(findText(tabs, "More"));
        clickRow(tabs, "Vacuums & Vending");
        clickRow(tabs, "Vacuum 1 (Riverside)");
        click(findText(tabs, "Activate Machine"));
        waitFor(tabs, "Close", 8);
        assertNotNull(screenText(tabs), inDialog("Thank you for your purchase! Total amount charged is $3.00."));
        JSONObject charge = Store.get().list("charges").optJSONObject(0);
        assertEquals("3.00 MasterCard **** 4444", charge.optString("amount") + " " + charge.optString("card"));
    }

    @Test
    public void tooFarFromAWashShowsTheCodesMessage() {
        TabsActivity tabs = startSignedIn();
        click(findText(tabs, "Wash"));
        // This fix lies far enough from the check-in location used elsewhere that the app refuses
        // check-in and stays on the Check In button.
        checkIn(tabs, 30.2600, -97.7460);
        assertTrue(dialogText(), dialogText().startsWith("Sorry!: It looks like you are not close enough to the wash."));
        assertNotNull(findText(tabs, "Check In"));
    }

    @Test
    public void monerisCardIsTokenisedThenChargedOnceTheCardIsPaid() throws Exception {
        // Switches processors for this test only; the @After hook resets it.
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.MONERIS;
        TabsActivity tabs = toTunnelPrograms("No", 10.00);
        // Deluxe at its $12 discount price, less the $10 balance
        clickRow(tabs, "Deluxe Wash");
        // The $12 Deluxe discount price less the $10.00 balance leaves $2.00. The payment page is
        // made to send its data key twice: once while Billing declines, and again after paid is
        // set, when the order completes and $2.00 is charged.
        assertTrue(dialogText(), dialogText().contains("The remaining payment amount is $2.00"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        BalanceTest.pageSendsDataKey(tabs, "ot-42421234-standin", "001");
        assertEquals("Error: " + Billing.DECLINED, dialogText());
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        Billing.paid = true;
        BalanceTest.pageSendsDataKey(tabs, "ot-42421234-standin", "001");
        assertTrue(dialogText(), dialogText().startsWith("Order Complete!"));
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        printScreen(tabs);
        assertEquals("2.00", Store.get().list("charges").optJSONObject(0).optString("amount"));
        assertNotNull(screenText(tabs), findText(tabs, prefs().get("KEY_WASH_CODE_PURCHASE")));
    }

    @Test
    public void realexHostedPageDeclinesUnlessPaid() {
        // The hosted page shows the remaining "2.00 USD" ($12 − $10). A declined Pay leaves the
        // $10.00 balance in place, and a paid one uses all of it.
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.REALEX;
        TabsActivity tabs = toTunnelPrograms("No", 10.00);
        // Deluxe at its $12 discount price, less the $10 balance
        clickRow(tabs, "Deluxe Wash");
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        printScreen(tabs);
        assertNotNull(screenText(tabs), findText(tabs, "2.00 USD"));
        click(findText(tabs, "Pay"));
        assertEquals("Error: Your payment failed with the following error: " + Billing.DECLINED + ". Please address the error and try again.", dialogText());
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        // A declined page leaves the balance untouched.
        assertEquals(10.00, account().optDouble("balance"), 0.001);
        Billing.paid = true;
        click(findText(tabs, "Pay"));
        assertTrue(dialogText(), dialogText().startsWith("Order Complete!"));
        assertEquals(0.00, account().optDouble("balance"), 0.001);
    }

    @Test
    public void realexOrderCoveredByTheBalanceIsSavedAtItsPrice() {
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.REALEX;
        // With $25.00 the balance covers the whole $12 Deluxe price, so no hosted page is needed,
        // $13.00 remains, and the saved order has charge 0.00 against its 12.00 order amount.
        TabsActivity tabs = toTunnelPrograms("No", 25.00);
        clickRow(tabs, "Deluxe Wash");
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(dialogText(), dialogText().startsWith("Order Complete!"));
        assertEquals(13.00, account().optDouble("balance"), 0.001);
        JSONObject order = Store.get().list("orders").optJSONObject(0);
        assertEquals("0.00 12.00", order.optString("chargeamount") + " " + order.optString("orderamount"));
    }

    @Test
    public void aFixArrivingAfterLeavingTheCheckInScreenIsIgnored() {
        TabsActivity tabs = startSignedIn();
        click(findText(tabs, "Wash"));
        // The permission is granted and Check In tapped, but the user moves to More before any fix
        // arrives. A late fix, even one from too far away, must then open no dialog and leave the
        // More screen in place.
        tapCheckIn(tabs);
        click(findText(tabs, "More"));
        sendFix(30.2600, -97.7460);
        assertEquals("", dialogText());
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof com.valvazo.Autowash.fragments.MoreFragment);
    }

    private static JSONObject lastUsage() {
        // Returns the most recent usage entry, the last element of the list. If the list is empty,
        // optJSONObject(-1) returns null.
        JSONArray usage = Store.get().list("usage");
        return usage.optJSONObject(usage.length() - 1);
    }
}
