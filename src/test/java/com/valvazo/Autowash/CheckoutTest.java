/*
 * Robolectric tests that walk a signed-in user through checkout with each payment processor:
 * Stripe, Moneris and Realex. signedIn sets the static processor, the stored login and an empty
 * cart, then opens Menu. checkout adds items screen by screen and returns whichever review
 * fragment the basket leads to. Each test then reads the outcome from the latest alert dialog and
 * from the records the fake server Store keeps for orders, charges, accounts and referrals.
 * Billing.paid decides whether a charge is declined or paid, so a test can show a decline and then
 * a success on the same screen. Because the processor is a static shared by every test, it is put
 * back to Stripe after each one.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.CheckoutMonerisPaymentFragment;
import com.valvazo.Autowash.fragments.CheckoutRealexFragment;
import com.valvazo.Autowash.fragments.CheckoutStripeFragment;
import com.valvazo.Autowash.fragments.MenuFragment;
import com.valvazo.Autowash.server.Billing;
import com.valvazo.Autowash.server.AccountEndpoints;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    @After
    public void stripeAgain() {
        // PAYMENT_PROCESSOR is static and outlives the test, so a Moneris or Realex test would
        // otherwise change the checkout screen of every later test in the run.
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.STRIPE;
    }

    /** A signed-in Jordan Lee at Riverside, with the given processor, on the Menu screen. */
    static TabsActivity signedIn(Constants.PaymentProcessor processor) {
        // The processor has to be set before startApp, because the checkout path below is chosen
        // from it.
        Constants.PAYMENT_PROCESSOR = processor;
        // Each put returns the same helper, which lets the whole signed-in profile be written in
        // one chain; location 101 is the one whose checkout shows "Bright Bay - Riverside".
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com")
                .put("KEY_USER_FIRST_NAME", "Jordan").put("KEY_LOCATION_ID", "101").put("KEY_STRIPE_CUSTOMER_ID_CREATED", true);
        // The cart and the Moneris customer live on the AppManager singleton, so they are cleared
        // here or items and card data from an earlier test would leak into this one.
        AppManager.getInstance().shoppingCartItems.clear();
        AppManager.getInstance().monerisCustomer = null;
        TabsActivity tabs = (TabsActivity) startApp(true);
        openScreen(tabs, "Menu", null);
        return tabs;
    }

    /** Adds each item through Menu, the category and the item's screen, then opens the basket's checkout. */
    static Fragment checkout(TabsActivity tabs, String category, String... items) {
        // Each item goes through the full Menu, category and item path, so asking for the same
        // item three times adds three separate cart entries, not one entry with a quantity of
        // three.
        for (String item : items) {
            tabs.displayFragment("Menu", "Order Ahead", false, null);
            idle();
            click(findText(tabs, category));
            click(findText(tabs, item));
            click(findText(tabs, "Add to Cart"));
        }
        // This fails early if any tap missed its target, because every item must have become its
        // own cart entry.
        assertEquals(items.length, AppManager.getInstance().shoppingCartItems.size());
        click(tabs.findViewById(R.id.img_menu_item_details_shopping_cart));
        click(findText(tabs, "Continue"));
        printScreen(tabs);
        // A second Continue is tapped only when one is still on screen, so the helper works both
        // for flows with one step before review and for flows with two.
        if (findText(tabs, "Continue") != null) click(findText(tabs, "Continue"));
        printScreen(tabs);
        return currentFragment(tabs);
    }

    /**
     * Confirms the latest alert through its neutral button, then idles so the work queued by that
     * tap runs before the test goes on.
     */
    static void okDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
    }

    static String dialogText() {
        // String.valueOf turns the CharSequence message into a String, and turns a missing message
        // into "null" rather than throwing.
        return String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void enterReferralCode(TabsActivity tabs, String code) {
        click(tabs.findViewById(R.id.img_enter_referral_code));
        android.app.Dialog dialog = openDialog();
        ((EditText) dialog.findViewById(R.id.input_referral_code)).setText(code);
        click(dialog.findViewById(R.id.button_referral_code_done));
    }

    static JSONObject lastOrder() {
        JSONArray orders = Store.get().list("orders");
        // Returns the newest order, or null when none has been stored, which lets a test assert
        // that a declined charge created no order.
        return orders.length() == 0 ? null : orders.optJSONObject(orders.length() - 1);
    }

    @Test
    public void stripeCheckoutWithReferralDeclinesThenPaysByTypedCard() throws Exception {
        TabsActivity tabs = signedIn(Constants.PaymentProcessor.STRIPE);
        Fragment screen = checkout(tabs, "Car Care To Go", "Microfiber Towel Pack", "Microfiber Towel Pack", "Microfiber Towel Pack");
        assertTrue(screen instanceof CheckoutStripeFragment);
        assertNotNull(findText(tabs, "Bright Bay - Riverside"));
        // Three towels come to $29.97, so each is $9.99, and the $25.00 account balance is offered
        // against that total.
        assertNotNull(screenText(tabs), findText(tabs, "$29.97 (Use $25.00 Balance)"));
        enterReferralCode(tabs, "avery25");
        // The code is checked on screen only here; who referred whom is checked in the referral
        // record after payment.
        assertNotNull(screenText(tabs), findText(tabs, "avery25"));

        click(tabs.findViewById(R.id.img_select_payment_method));
        type((TextView) findHint(tabs, "Card number"), "4242424242424242");
        type((TextView) findHint(tabs, "MM/YY"), "12/30");
        type((TextView) findHint(tabs, "CVC"), "123");
        click(tabs.findViewById(R.id.text_stripe_card_widget_done));
        Button pay = (Button) tabs.findViewById(R.id.button_pay);
        // The button's label is built from the card that was typed: the brand and the last four
        // digits of 4242424242424242.
        assertEquals("Pay with Visa (**** 4242)", pay.getText().toString());

        click(pay);
        // The first tap on Pay asks the user to confirm using the balance; okDialog confirms it,
        // and only then is the card charged.
        assertTrue(dialogText(), dialogText().contains("apply $25.00 from your account balance"));
        okDialog();
        assertEquals("Your card was declined.", dialogText());
        assertNull(lastOrder());
        // A decline must leave the cart untouched, so the three items are still there to retry
        // with.
        assertEquals(3, AppManager.getInstance().shoppingCartItems.size());

        // With Billing.paid set, the same Pay tap now succeeds, so the decline and the success are
        // both tested on one screen.
        Billing.paid = true;
        click(pay);
        okDialog();
        assertTrue(dialogText(), dialogText().startsWith("Thank you for your purchase!"));
        JSONObject order = lastOrder();
        assertEquals("29.97", order.getString("orderamount"));
        // The card is charged only the part left after the balance: 29.97 − 25.00 = 4.97, and that
        // uses up the whole balance, which is why it is 0.0 below.
        assertEquals("4.97", order.getString("chargeamount"));
        assertEquals(3, order.getJSONArray("orderitems").length());
        assertEquals(0.0, Store.get().account("jordan.lee@example.com").getDouble("balance"), 0.001);
        JSONArray referrals = Store.get().list("referrals");
        JSONObject referral = referrals.getJSONObject(referrals.length() - 1);
        assertEquals("avery.brooks@example.com", referral.getString("referrerEmail"));
        assertEquals("jordan.lee@example.com", referral.getString("referredEmail"));
        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
        okDialog();
        assertTrue(currentFragment(tabs) instanceof MenuFragment);
    }

    @Test
    public void balanceAlonePaysASmallOrderAndBadReferralCodesShowTheServerMessage() throws Exception {
        TabsActivity tabs = signedIn(Constants.PaymentProcessor.STRIPE);
        // The referral count is taken before any code is tried, so the last assertion can prove
        // that neither bad code added a referral.
        int referrals = Store.get().list("referrals").length();
        checkout(tabs, "Snacks", "Trail Mix", "Blueberry Muffin");
        enterReferralCode(tabs, "NOSUCH1");
        assertEquals("The referral code you entered is not valid.", dialogText());
        okDialog();
        // The user's own code is taken from the account record, so this checks the self-referral
        // rule and not just a code that happens to be unknown.
        enterReferralCode(tabs, AccountEndpoints.referralCode(Store.get().account("jordan.lee@example.com")));
        assertEquals("You cannot use your own referral code.", dialogText());
        okDialog();
        // After both rejections the referral row goes back to its empty prompt.
        assertNotNull(findText(tabs, "Enter to save"));

        click(findText(tabs, "Buy Using Balance"));
        // The new balance of 18.80 is 25.00 − 6.20 when the balance starts at 25.00 as in the
        // Stripe test, which makes the two snacks a $6.20 order.
        assertTrue(dialogText(), dialogText().contains("Your new account balance is $18.80."));
        okDialog();
        assertTrue(dialogText(), dialogText().startsWith("Thank you for your purchase!"));
        assertEquals(18.80, Store.get().account("jordan.lee@example.com").getDouble("balance"), 0.001);
        // The balance covers the whole order, so nothing is charged to a card.
        assertEquals("0.00", lastOrder().getString("chargeamount"));
        // The purchase earns loyalty points: 10 a dollar of the order
        assertEquals(120 + 62, Store.get().account("jordan.lee@example.com").getInt("loyaltyPoints"));
        // No charge record at all is written when the balance pays alone.
        assertEquals(0, Store.get().list("charges").length());
        assertEquals(referrals, Store.get().list("referrals").length());
    }

    @Test
    public void theReviewsPickupLocationRowKeepsThePickupTime() throws Exception {
        // The check runs once per processor, and each pass signs in afresh through signedIn, which
        // clears the cart again.
        for (Constants.PaymentProcessor processor : new Constants.PaymentProcessor[] {Constants.PaymentProcessor.MONERIS, Constants.PaymentProcessor.STRIPE}) {
            TabsActivity tabs = signedIn(processor);
            Fragment review = checkout(tabs, "Snacks", "Trail Mix");
            // The requested pickup time is read from the review fragment's argument map before the
            // location dialog is opened and saved, so the assertion proves that saving the
            // location row leaves the time as it was.
            Object pickup = ((java.util.HashMap<?, ?>) review.getArguments().getSerializable("BUNDLE_PARAMETERS_MAP")).get(KEY + "KEY_REQUESTED_PICKUP_TIME_UTC");
            click(tabs.findViewById(R.id.button_pickup_location));
            click(tabs.findViewById(R.id.button_save));
            click(findText(tabs, "Buy Using Balance"));
            okDialog();
            // The processor's name is the assertion message, so a failure shows which of the two
            // paths lost the pickup time.
            assertEquals(processor.name(), pickup, lastOrder().getString("pickuptimeutc"));
        }
    }

    @Test
    public void monerisCheckoutStoresThePageDataKeyAndCharges() throws Exception {
        TabsActivity tabs = signedIn(Constants.PaymentProcessor.MONERIS);
        checkout(tabs, "Car Care To Go", "Microfiber Towel Pack", "Microfiber Towel Pack", "Microfiber Towel Pack");
        click(findText(tabs, "Select Payment Method"));
        // Confirming this dialog moves on to the Moneris page that asks for card details.
        okDialog();
        assertTrue(currentFragment(tabs) instanceof CheckoutMonerisPaymentFragment);
        // An empty data key with this response code list makes the page report both card errors in
        // one message.
        BalanceTest.pageSendsDataKey(tabs, "", "943,945");
        assertEquals("Invalid card number, Invalid CVD code", dialogText());

        BalanceTest.pageSendsDataKey(tabs, "ot-42421230-7f3a", "001");
        assertEquals("Your card was declined.", dialogText());
        // The data key is stored under "email|location" even when the charge is declined, so a
        // later payment can reuse the same card.
        assertEquals("ot-42421230-7f3a", Store.get().table("moneriscards").getJSONObject("jordan.lee@example.com|101").getString("dataKey"));
        assertNull(lastOrder());

        // The second submission with the same data key is now paid.
        Billing.paid = true;
        BalanceTest.pageSendsDataKey(tabs, "ot-42421230-7f3a", "001");
        assertTrue(dialogText(), dialogText().startsWith("Thank you for your purchase!"));
        assertEquals("4.97", lastOrder().getString("chargeamount"));
        JSONObject charge = Store.get().list("charges").getJSONObject(0);
        assertEquals("moneris", charge.getString("processor"));
        // Moneris stores the card only masked, as its last four digits.
        assertEquals("**** **** **** 4242", charge.getString("card"));
        assertEquals(0.0, Store.get().account("jordan.lee@example.com").getDouble("balance"), 0.001);
        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
    }

    @Test
    public void realexCheckoutReviewsThenPaysOnTheHostedPage() throws Exception {
        TabsActivity tabs = signedIn(Constants.PaymentProcessor.REALEX);
        // Realex shows its own review fragment before the hosted payment page.
        Fragment review = checkout(tabs, "Car Care To Go", "Microfiber Towel Pack", "Microfiber Towel Pack", "Microfiber Towel Pack");
        assertTrue(review instanceof CheckoutRealexFragment);
        assertNotNull(findText(tabs, "$29.97 (Use $25.00 Balance)"));
        click(findText(tabs, "Select Payment Method"));
        okDialog();
        // The hosted page is offered only the amount left after the balance, 4.97, in USD.
        assertNotNull(screenText(tabs), findText(tabs, "4.97 USD"));
        click(findText(tabs, "Pay"));
        // The decline from the hosted page is shown inside the app's own error wording.
        assertEquals("Your payment failed with the following error: Your card was declined.. Please address the error and try again.", dialogText());
        okDialog();
        assertNull(lastOrder());

        Billing.paid = true;
        click(findText(tabs, "Pay"));
        assertTrue(dialogText(), dialogText().startsWith("Thank you for your purchase!"));
        assertEquals("4.97", lastOrder().getString("chargeamount"));
        assertEquals("realex", Store.get().list("charges").getJSONObject(0).getString("processor"));
        assertEquals(0.0, Store.get().account("jordan.lee@example.com").getDouble("balance"), 0.001);
        assertTrue(AppManager.getInstance().shoppingCartItems.isEmpty());
        okDialog();
        // Confirming the thank-you dialog returns the user to the Menu screen.
        assertTrue(currentFragment(tabs) instanceof MenuFragment);
    }

    /**
     * Searches the view tree depth first and returns the first EditText whose hint matches, or
     * null; contentEquals compares the text of a CharSequence hint without needing a String.
     */
    static android.view.View findHint(android.view.View root, String hint) {
        if (root instanceof EditText && hint.contentEquals(((EditText) root).getHint())) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = findHint(((android.view.ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    static android.view.View findHint(TabsActivity tabs, String hint) {
        // The search starts at the window's decor view, so it also reaches fields that a card
        // widget places outside the current fragment's layout.
        return findHint(tabs.getWindow().getDecorView(), hint);
    }
}
