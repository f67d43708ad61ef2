/*
 * Robolectric tests of buying an eGift card from the More tab under each
 * Constants.PaymentProcessor setting: recipient checks, a typed card declined and then paid, a
 * data key handed over by the payment page, a hosted page, and leaving before the answer arrives.
 * giftCardChosen sets the processor and signed-in preferences, clears the cached customer and
 * card, and starts the app. choose picks an amount and confirms a recipient, and soldGiftCard
 * checks the single giftcards record against the first order. Billing.paid moves the server from
 * declining to accepting.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.GiftCardMonerisPaymentFragment;
import com.valvazo.Autowash.fragments.GiftCardStripeFragment;
import com.valvazo.Autowash.fragments.HomeFragment;
import com.valvazo.Autowash.server.Billing;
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
import static com.valvazo.Autowash.CheckoutTest.dialogText;
import static com.valvazo.Autowash.CheckoutTest.findHint;
import static com.valvazo.Autowash.CheckoutTest.okDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftCardTest {

    @After
    public void stripeAgain() {
        // PAYMENT_PROCESSOR is static and outlives a test, so it is reset to STRIPE after every
        // test whatever that test chose.
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.STRIPE;
    }

    /** Signed in, opens eGift Cards from More, picks $50 (+ $10 bonus) and a confirmed recipient. */
    static TabsActivity giftCardChosen(Constants.PaymentProcessor processor) {
        Constants.PAYMENT_PROCESSOR = processor;
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com")
                .put("KEY_USER_FIRST_NAME", "Jordan").put("KEY_LOCATION_ID", "101").put("KEY_STRIPE_CUSTOMER_ID_CREATED", true);
        // The singleton's customer and card are cleared so a payment method kept by one test
        // cannot carry into the next.
        AppManager.getInstance().monerisCustomer = null;
        AppManager.getInstance().creditDebitCard = null;
        TabsActivity tabs = (TabsActivity) startApp(true);
        click(findText(tabs, "More"));
        click(findText(tabs, "eGift Cards"));
        printScreen(tabs);
        return tabs;
    }

    static void enterRecipient(TabsActivity tabs, String email) {
        click(tabs.findViewById(R.id.img_select_recipient));
        Dialog dialog = openDialog();
        ((EditText) dialog.findViewById(R.id.input_gift_card_recipient_email)).setText(email);
        click(dialog.findViewById(R.id.button_gift_card_recipient_done));
    }

    static void choose(TabsActivity tabs, String amount, String recipient) {
        click(findText(tabs, amount));
        enterRecipient(tabs, recipient);
        // The positive button of the alert raised by Done confirms the address, after which the
        // recipient shows on the screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNotNull(screenText(tabs), findText(tabs, recipient));
    }

    static JSONObject soldGiftCard() throws Exception {
        JSONArray giftCards = Store.get().list("giftcards");
        // Exactly one gift card is sold, for 50.00 with a 10.00 bonus, and its orderId and
        // giftCardCode must match the first order's fields.
        assertEquals(1, giftCards.length());
        JSONObject giftCard = giftCards.getJSONObject(0);
        assertEquals("jordan.lee@example.com", giftCard.getString("email"));
        assertEquals("sam.rivera@example.com", giftCard.getString("recipient"));
        assertEquals("50.00", giftCard.getString("amount"));
        assertEquals("10.00", giftCard.getString("bonus"));
        JSONObject order = Store.get().list("orders").getJSONObject(0);
        assertEquals(order.getString("orderid"), giftCard.getString("orderId"));
        assertEquals(giftCard.getString("giftCardCode"), order.getString("giftCardCode"));
        return giftCard;
    }

    @Test
    public void recipientMustBeAValidConfirmedOtherAddress() {
        TabsActivity tabs = giftCardChosen(Constants.PaymentProcessor.STRIPE);
        // An address without a top-level domain fails the format check; the buyer's own address is
        // rejected next, and a valid one cancelled with the negative button leaves the empty
        // recipient hint.
        enterRecipient(tabs, "sam.rivera@example");
        assertEquals("Please be sure to enter a valid email address for the gift card recipient in order to save it.", dialogText());
        okDialog();
        enterRecipient(tabs, "jordan.lee@example.com");
        assertTrue(dialogText(), dialogText().startsWith("Gift cards cannot be sent to yourself"));
        okDialog();
        enterRecipient(tabs, "sam.rivera@example.com");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(findText(tabs, "Enter gift recipient email"));
    }

    @Test
    public void stripeDeclinesThenSellsTheGiftCardByTypedCard() throws Exception {
        TabsActivity tabs = giftCardChosen(Constants.PaymentProcessor.STRIPE);
        assertTrue(currentFragment(tabs) instanceof GiftCardStripeFragment);
        choose(tabs, "$50", "sam.rivera@example.com");
        click(tabs.findViewById(R.id.img_select_payment_method));
        type((TextView) findHint(tabs, "Card number"), "5555555555554444");
        type((TextView) findHint(tabs, "MM/YY"), "11/31");
        type((TextView) findHint(tabs, "CVC"), "321");
        click(tabs.findViewById(R.id.text_stripe_card_widget_done));
        Button pay = (Button) tabs.findViewById(R.id.button_gift_card_stripe_pay);
        // The wallet button container must be GONE once a typed card is used.
        assertEquals(screenText(tabs), View.GONE, tabs.findViewById(R.id.android_pay_button_container).getVisibility());
        click(pay);
        // The first tap, made before Billing.paid is set, is declined and stores no gift card; the
        // same button succeeds once it is set.
        assertEquals("Your card was declined.", dialogText());
        okDialog();
        assertEquals(0, Store.get().list("giftcards").length());

        Billing.paid = true;
        click(pay);
        assertTrue(dialogText(), dialogText().startsWith("Thank you for your purchase!"));
        soldGiftCard();
        // The stored charge names the card brand and the last four digits.
        assertEquals("MasterCard **** 4444", Store.get().list("charges").getJSONObject(0).getString("card"));
    }

    @Test
    public void monerisSellsTheGiftCardWithThePageDataKey() throws Exception {
        TabsActivity tabs = giftCardChosen(Constants.PaymentProcessor.MONERIS);
        choose(tabs, "$50", "sam.rivera@example.com");
        click(findText(tabs, "Select Payment Method"));
        assertTrue(currentFragment(tabs) instanceof GiftCardMonerisPaymentFragment);
        Billing.paid = true;
        // pageSendsDataKey acts as the payment page posting its data key; with paid set the sale
        // completes and records processor moneris.
        BalanceTest.pageSendsDataKey(tabs, "ot-44441131-9c2b", "001");
        assertTrue(dialogText(), dialogText().startsWith("Thank you for your purchase!"));
        assertEquals("moneris", soldGiftCard().getString("processor"));
    }

    @Test
    public void realexSellsTheGiftCardOnTheHostedPage() throws Exception {
        TabsActivity tabs = giftCardChosen(Constants.PaymentProcessor.REALEX);
        choose(tabs, "$50", "sam.rivera@example.com");
        click(findText(tabs, "Select Payment Method"));
        // The hosted page asks for 50.00 USD, so the 10.00 bonus is not charged.
        assertNotNull(screenText(tabs), findText(tabs, "50.00 USD"));
        Billing.paid = true;
        click(findText(tabs, "Pay"));
        assertTrue(dialogText(), dialogText().startsWith("Thank you for your purchase!"));
        assertEquals("realex", soldGiftCard().getString("processor"));
    }

    @Test
    public void leavingTheMonerisPaymentBeforeItsAnswerKeepsTheAppRunning() throws Exception {
        TabsActivity tabs = giftCardChosen(Constants.PaymentProcessor.MONERIS);
        choose(tabs, "$50", "sam.rivera@example.com");
        click(findText(tabs, "Select Payment Method"));
        // The page hands over its data key, and the user taps Home before the decline arrives
        Object android = shadowOf((WebView) tabs.findViewById(R.id.webview_moneris_payment)).getJavascriptInterface("Android");
        android.getClass().getMethod("processMonerisTokenResponse", String.class, String.class, String.class, String.class)
                .invoke(android, "https://esqa.moneris.com", "ot-44441131-9c2b", "001", "");
        click(findText(tabs, "Home"));
        // Going Home before the decline returns must leave the app on HomeFragment, and no gift
        // card is sold.
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof HomeFragment);
        assertEquals(0, Store.get().list("giftcards").length());
    }
}
