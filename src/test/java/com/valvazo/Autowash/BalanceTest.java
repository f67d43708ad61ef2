package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.BalanceMonerisFragment;
import com.valvazo.Autowash.fragments.BalanceMonerisPaymentFragment;
import com.valvazo.Autowash.fragments.BalanceRealexFragment;
import com.valvazo.Autowash.fragments.BalanceRealexHostedPaymentPageFragment;
import com.valvazo.Autowash.fragments.BalanceStripeFragment;
import com.valvazo.Autowash.fragments.HomeFragment;
import com.valvazo.Autowash.fragments.UpdateCardStripeFragment;
import com.valvazo.Autowash.server.Billing;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.server.StartEndpoints;
import com.valvazo.Autowash.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static com.valvazo.Autowash.AppLauncher.*;
import static com.valvazo.Autowash.OrderingTest.scrollTo;
import static com.valvazo.Autowash.OrderingTest.signIn;
import static com.valvazo.Autowash.OrderingTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @After
    public void backToStripe() {
        // Runs even when a test fails, so later tests, here or in other classes, start on STRIPE.
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.STRIPE;
    }

    /** Signed in, starts the app with that processor and taps More, then "Wash Wallet". */
    static TabsActivity openWallet(Constants.PaymentProcessor processor) {
        // Set before startApp, since the wallet fragment the tests then see follows this value.
        Constants.PAYMENT_PROCESSOR = processor;
        signIn();
        TabsActivity tabs = (TabsActivity) startApp(true);
        click(findText(tabs, "More"));
        click(scrollTo(tabs, R.id.listview_more, "Wash Wallet"));
        return tabs;
    }

    static double balance() {
        // optDouble gives NaN when the account or its balance is missing, and NaN fails the delta
        // comparisons.
        return Store.get().account("jordan.lee@example.com").optDouble("balance");
    }

    /** Idles until a dialog shows (a payment makes several calls in turn). */
    static AlertDialog awaitDialog() {
        // Up to 40 idle() rounds, stopping at the first showing AlertDialog. If none appears, this
        // returns null and the caller fails on it.
        for (int i = 0; i < 40 && (openDialog() == null || !(openDialog() instanceof AlertDialog)); i++) idle();
        return (AlertDialog) openDialog();
    }

    static String dialogMessage() {
        awaitDialog();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Types number, expiry and CVC into the Stripe card fields (named by their hints). */
    static void typeCard(TabsActivity tabs, String... values) {
        // The fields are found by their content descriptions, and values must come in the same
        // order: number, expiry, CVC. Fewer than three values throws
        // ArrayIndexOutOfBoundsException.
        String[] hints = {"Card number", "MM/YY", "CVC"};
        for (int i = 0; i < hints.length; i++) {
            ArrayList<View> found = new ArrayList<>();
            // Only the first match for each hint is typed into.
            tabs.findViewById(R.id.card_input_widget).findViewsWithText(found, hints[i], View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            type((TextView) found.get(0), values[i]);
        }
    }

    @Test
    public void theVirtualCardShowsTheBalanceAndTheReloadAmounts() {
        TabsActivity tabs = openWallet(Constants.PaymentProcessor.STRIPE);
        assertTrue(currentFragment(tabs) instanceof BalanceStripeFragment);
        assertEquals("Bright Bay Wash Wallet", text(tabs, R.id.text_virtual_card_name));
        assertEquals("$25.00", text(tabs, R.id.text_virtual_card_balance));
        assertNotNull(findText(tabs, "$10"));
        assertNotNull(findText(tabs, "+ $2.50 BONUS"));
        assertNotNull(findText(tabs, "+ $20.00 BONUS"));
        // Pay stays off while no amount and card are chosen.
        assertFalse(tabs.findViewById(R.id.button_balance_stripe_pay).isEnabled());
    }

    @Test
    public void withoutADownloadCreditEachWalletStillShowsTheBalance() throws Exception {
        for (Constants.PaymentProcessor processor : Constants.PaymentProcessor.values()) {
            Constants.PAYMENT_PROCESSOR = processor;
            signIn();
            TabsActivity tabs = (TabsActivity) startApp(true);
            // Removed after startApp, which reseeds the store, so the removal still holds when the
            // wallet opened next loads its content.
            Store.get().table("appcontent").getJSONObject("balance").remove("downloadCredit");
            click(findText(tabs, "More"));
            click(scrollTo(tabs, R.id.listview_more, "Wash Wallet"));
            // The processor name is the failure message, so a failure shows which wallet lost the
            // balance.
            assertEquals(processor.toString(), "$25.00", text(tabs, R.id.text_virtual_card_balance));
        }
    }

    @Test
    public void stripeReloadWithATypedCardCreditsAmountAndBonus() {
        TabsActivity tabs = openWallet(Constants.PaymentProcessor.STRIPE);
        Billing.paid = true;
        click(findText(tabs, "$25"));
        // Choosing $25 shows its $2.50 bonus in the amount line.
        assertEquals("$25 (+ $2.50 BONUS)", text(tabs, R.id.text_balance_stripe_payment_amount));
        click(tabs.findViewById(R.id.text_balance_stripe_payment_method));
        typeCard(tabs, "4242424242424242", "12/30", "123");
        click(findText(tabs, "Save Card"));
        Button pay = tabs.findViewById(R.id.button_balance_stripe_pay);
        assertEquals("Pay with Visa (**** 4242)", pay.getText().toString());
        click(pay);

        assertEquals("Order Complete!", shadowOf(awaitDialog()).getTitle().toString());
        // 25.00 seeded + 25.00 paid + 2.50 bonus = 52.50.
        assertEquals(52.50, balance(), 0.001);
        assertEquals("$52.50", text(tabs, R.id.text_virtual_card_balance));
        JSONObject order = Store.get().list("orders").optJSONObject(0);
        assertEquals("Reload Wallet", order.optString("description"));
        // The order charges 25.00 only: the bonus is credited, not charged.
        assertEquals("25.00", order.optString("chargeamount"));
    }

    @Test
    public void stripeReloadWithTheSavedCard() throws Exception {
        TabsActivity tabs = openWallet(Constants.PaymentProcessor.STRIPE);
        // Jordan has a saved Visa at Riverside from an earlier payment
        Store.get().table("stripecustomers").put(StartEndpoints.stripeCustomerKey("jordan.lee@example.com", "101"), new JSONObject()
                .put("customerId", "cus_77").put("email", "jordan.lee@example.com").put("locationId", "101").put("default_source", "card_77")
                .put("cards", new JSONArray().put(new JSONObject().put("id", "card_77").put("object", "card").put("brand", "Visa").put("last4", "4242"))));
        click(findText(tabs, "More"));
        click(scrollTo(tabs, R.id.listview_more, "Wash Wallet"));
        Billing.paid = true;
        click(findText(tabs, "$10"));
        // The button names the saved card without any card being entered.
        assertEquals("Pay with Visa (**** 4242)", text(tabs, R.id.button_balance_stripe_pay));
        click(tabs.findViewById(R.id.button_balance_stripe_pay));
        awaitDialog();
        // 25.00 + 10.00 = 35.00, so the $10 reload carries no bonus.
        assertEquals(35.00, balance(), 0.001);
        JSONObject charge = Store.get().list("charges").getJSONObject(0);
        assertEquals("Visa **** 4242", charge.getString("card"));
        assertEquals("10.00", charge.getString("amount"));
    }

    @Test
    public void aDeclinedStripeReloadShowsTheDeclineAndKeepsTheBalance() {
        TabsActivity tabs = openWallet(Constants.PaymentProcessor.STRIPE);
        click(findText(tabs, "$50"));
        click(tabs.findViewById(R.id.text_balance_stripe_payment_method));
        typeCard(tabs, "4242424242424242", "12/30", "123");
        click(findText(tabs, "Save Card"));
        click(tabs.findViewById(R.id.button_balance_stripe_pay));
        assertEquals("Your card was declined.", dialogMessage());
        assertEquals(25.00, balance(), 0.001);
        // Pay is on again, so the user can try once more.
        assertTrue(tabs.findViewById(R.id.button_balance_stripe_pay).isEnabled());
    }

    /** Selects $25 + $2.50 on the Moneris wallet and opens the payment page. */
    static void monerisPaymentPage(TabsActivity tabs) {
        assertTrue(currentFragment(tabs) instanceof BalanceMonerisFragment);
        click(findText(tabs, "$25"));
        click(tabs.findViewById(R.id.button_balance_moneris_select_payment_method));
        assertTrue(currentFragment(tabs) instanceof BalanceMonerisPaymentFragment);
    }

    /**
     * What the card page does once the card is entered: hands its data key to the app's
     * JavaScript interface, on a thread of its own as a WebView does.
     */
    static void pageSendsDataKey(TabsActivity tabs, String dataKey, String responseCode) {
        WebView page = tabs.findViewById(R.id.webview_moneris_payment);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The app's JavaScript interface object registered under "Android", as the page script
        // would reach it.
        Object android = shadowOf(page).getJavascriptInterface("Android");
        Throwable[] thrown = new Throwable[1];
        // The call runs on a thread of its own, so the app's handler meets the same threading as
        // under a real WebView. Its exception is kept in the array, because the lambda cannot
        // throw it, and it is rethrown once the thread is joined.
        Thread webViewThread = new Thread(() -> {
            try {
                // Reflection calls the method by name with four strings: the page origin, the data
                // key, the response code and an empty last value.
                android.getClass().getMethod("processMonerisTokenResponse", String.class, String.class, String.class, String.class)
                        .invoke(android, "https://esqa.moneris.com", dataKey, responseCode, "");
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        webViewThread.start();
        try {
            webViewThread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (thrown[0] != null) throw new AssertionError("The page's answer failed on the WebView's thread", thrown[0]);
        // Runs what the handler posted to the main thread.
        idle();
    }

    @Test
    public void monerisReloadStoresTheCardChargesItAndShowsTheNewBalance() {
        TabsActivity tabs = openWallet(Constants.PaymentProcessor.MONERIS);
        assertEquals("$25.00", text(tabs, R.id.text_virtual_card_balance));
        Billing.paid = true;
        monerisPaymentPage(tabs);
        // A data key with response code "001" is the successful card entry here.
        pageSendsDataKey(tabs, "ot-42421230-7f3a", "001");

        assertEquals("Order Complete!", shadowOf(awaitDialog()).getTitle().toString());
        assertEquals(52.50, balance(), 0.001);
        // The card is stored under "email|location" with only its last four digits shown.
        assertEquals("**** **** **** 4242", Store.get().table("moneriscards").optJSONObject("jordan.lee@example.com|101").optString("maskedCardNumber"));
        // The neutral button closes the dialog and returns to the wallet, which shows the new
        // balance.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(currentFragment(tabs) instanceof BalanceMonerisFragment);
        assertEquals("$52.50", text(tabs, R.id.text_virtual_card_balance));

        // The next reload offers the stored card
        click(findText(tabs, "$10"));
        click(tabs.findViewById(R.id.button_balance_moneris_select_payment_method));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.moneris_stored_card_view).getVisibility());
        assertEquals("12/30", text(tabs, R.id.moneris_stored_card_expiry_date_value));
        click(tabs.findViewById(R.id.button_moneris_charge_stored_card));
        awaitDialog();
        // 52.50 + 10.00 = 62.50, charged to the stored card without the page.
        assertEquals(62.50, balance(), 0.001);
    }

    @Test
    public void monerisShowsTheCardPagesErrorsAndTheDecline() {
        TabsActivity tabs = openWallet(Constants.PaymentProcessor.MONERIS);
        monerisPaymentPage(tabs);
        // An empty data key with this response code makes the app show the page's field errors
        // instead of charging.
        pageSendsDataKey(tabs, "", "943944");
        assertEquals("Invalid card number, Invalid expiration date", dialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));

        monerisPaymentPage(tabs);
        pageSendsDataKey(tabs, "ot-42421230-7f3a", "001");
        // Billing.paid is unset, so a valid key is still declined and the balance stays at 25.00.
        assertEquals("Your card was declined.", dialogMessage());
        assertEquals(25.00, balance(), 0.001);
    }

    /** Taps Pay on the hosted page once it has the producer's answer. */
    static void payOnHostedPage(TabsActivity tabs) {
        // Pay stays disabled until the hosted page has the producer's answer, checked for up to 40
        // idle rounds. findText returns null, and this line throws, if no Pay view is shown.
        for (int i = 0; i < 40 && !findText(tabs, "Pay").isEnabled(); i++) idle();
        click(findText(tabs, "Pay"));
    }

    @Test
    public void realexReloadThroughTheHostedPageCreditsWhenPaid() {
        TabsActivity tabs = openWallet(Constants.PaymentProcessor.REALEX);
        assertTrue(currentFragment(tabs) instanceof BalanceRealexFragment);
        Billing.paid = true;
        click(findText(tabs, "$50"));
        click(tabs.findViewById(R.id.button_balance_realex_pay));
        assertTrue(currentFragment(tabs) instanceof BalanceRealexHostedPaymentPageFragment);
        // The hosted page shows the chosen amount with its currency.
        assertNotNull(findText(tabs, "50.00 USD"));
        payOnHostedPage(tabs);

        assertEquals("Order Complete!", shadowOf(awaitDialog()).getTitle().toString());
        // 25.00 + 50.00 + 7.50 bonus = 82.50.
        assertEquals(82.50, balance(), 0.001);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(currentFragment(tabs) instanceof BalanceRealexFragment);
        assertEquals("$82.50", text(tabs, R.id.text_virtual_card_balance));
    }

    @Test
    public void aDeclinedRealexPaymentShowsThePagesFailure() {
        TabsActivity tabs = openWallet(Constants.PaymentProcessor.REALEX);
        click(findText(tabs, "$10"));
        click(tabs.findViewById(R.id.button_balance_realex_pay));
        payOnHostedPage(tabs);
        assertEquals("Your payment failed with the following error: Your card was declined.. Please address the error and try again.", dialogMessage());
        assertEquals(25.00, balance(), 0.001);
    }

    static TabsActivity openUpdateCard() {
        signIn();
        TabsActivity tabs = (TabsActivity) startApp(true);
        Billing.paid = true;
        click(findText(tabs, "More"));
        click(scrollTo(tabs, R.id.listview_more, "Settings"));
        click(tabs.findViewById(R.id.settings_row_update_card));
        assertTrue(currentFragment(tabs) instanceof UpdateCardStripeFragment);
        return tabs;
    }

    static JSONObject stripeCustomer() throws Exception {
        return Store.get().table("stripecustomers").getJSONObject(StartEndpoints.stripeCustomerKey("jordan.lee@example.com", "101"));
    }

    @Test
    public void updateCardMakesTheNewCardTheDefault() throws Exception {
        TabsActivity tabs = openUpdateCard();
        // No stored card yet, so the screen shows "None".
        assertEquals("None", text(tabs, R.id.text_current_stored_card_name));

        click(findText(tabs, "Enter New Card Details"));
        // This number fails the Luhn check, so Update must stay off.
        typeCard(tabs, "4242424242424241", "12/30", "123");
        // Not a card number (Luhn): Update stays off
        assertFalse(tabs.findViewById(R.id.button_update_card).isEnabled());
        // Typing again replaces the earlier text in each field.
        typeCard(tabs, "5555555555554444", "12/30", "123");
        click(findText(tabs, "Save Card"));
        click(tabs.findViewById(R.id.button_update_card));

        assertEquals("Card Update Complete!", shadowOf(awaitDialog()).getTitle().toString());
        assertEquals("MasterCard (**** 4444)", text(tabs, R.id.text_current_stored_card_name));
        JSONObject customer = stripeCustomer();
        // The new card is first in the customer's cards and is also the default source.
        assertEquals(customer.getJSONArray("cards").getJSONObject(0).getString("id"), customer.getString("default_source"));
    }

    @Test
    public void leavingUpdateCardBeforeItsAnswerKeepsTheAppRunning() throws Exception {
        TabsActivity tabs = openUpdateCard();
        click(findText(tabs, "Enter New Card Details"));
        typeCard(tabs, "5555555555554444", "12/30", "123");
        click(findText(tabs, "Save Card"));
        // The user taps Home before the server answers
        tabs.findViewById(R.id.button_update_card).performClick();
        click(findText(tabs, "Home"));
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof HomeFragment);
        // The server still applied the update even though the screen was left.
        assertFalse(stripeCustomer().getString("default_source").isEmpty());
    }
}
