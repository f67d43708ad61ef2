/*
 * Shared helpers, plus Robolectric tests for the Wash Membership feature that is opened from More.
 * startSignedIn writes the preferences a sign-in leaves and starts TabsActivity at location 101.
 * subscribe seeds an active plan in Store, and checkInAt grants location access and feeds in a GPS
 * fix; both club test classes import these statically. The tests drive joining with coupon,
 * referral and card, matching a check-in to a location, filtering programs by the restrictions
 * answer, issuing and clearing wash codes, refusing a code without an active membership, and the
 * vacuum machine. They assert on fragments, dialog text, preferences, Store and the requests
 * WebServiceStandIn recorded. findHint, findList and waitForText search or poll the live view
 * tree.
 */
package com.valvazo.Autowash;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.CarWashMembershipCheckInFragment;
import com.valvazo.Autowash.fragments.CarWashMembershipNayaxFragment;
import com.valvazo.Autowash.fragments.CarWashMembershipNewMemberFragment;
import com.valvazo.Autowash.fragments.CarWashMembershipPaymentStripeFragment;
import com.valvazo.Autowash.fragments.CarWashMembershipRestrictionsFragment;
import com.valvazo.Autowash.fragments.CarWashMembershipSelectProgramFragment;
import com.valvazo.Autowash.fragments.CarWashMembershipSelectServiceFragment;
import com.valvazo.Autowash.fragments.CarWashMembershipWashCodeFragment;
import com.valvazo.Autowash.server.Billing;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.server.WebServiceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    /**
     * The account key for Store.account and for the vehicleplans table, and the address written to
     * prefs at sign-in.
     */
    static final String EMAIL = "jordan.lee@example.com";

    /** Starts the app as Jordan, signed in as sign-in leaves it, with a chosen location. */
    static TabsActivity startSignedIn() {
        // The location id is set before the app starts, so it opens with 101 chosen.
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_STRIPE_CUSTOMER_ID_CREATED", true)
                .put("KEY_USER_EMAIL_ADDRESS", EMAIL).put("KEY_USER_FIRST_NAME", "Jordan").put("KEY_LOCATION_ID", "101");
        return (TabsActivity) startApp(true);
    }

    /** Jordan holds an active subscription to that plan (as a paid subscribe call leaves it). */
    static void subscribe(String planId) throws Exception {
        // Appends to the subscriptions list, so repeated calls build up in order; subscriptions()
        // relies on that order.
        Store.get().list("subscriptions").put(new JSONObject().put("email", EMAIL).put("status", "active").put("planId", planId));
        // This flag is what allows a wash code; a test sets it back to N to get a refusal.
        Store.get().account(EMAIL).put("activeSubscription", "Y");
    }

    /** Jordan's subscriptions in order, each as "planId status". */
    static String subscriptions() {
        StringBuilder out = new StringBuilder();
        // Reads the live list on every pass, so it reflects whatever the app wrote.
        for (int i = 0; i < Store.get().list("subscriptions").length(); i++) {
            JSONObject subscription = Store.get().list("subscriptions").optJSONObject(i);
            // The separator is written only before entries after the first; two entries give, for
            // example, "club_basic canceled, club_ultimate active".
            out.append(i == 0 ? "" : ", ").append(subscription.optString("planId")).append(" ").append(subscription.optString("status"));
        }
        return out.toString();
    }

    /** Taps Check In (location services on, permission granted) and the device reports a fix at that place. */
    static void checkInAt(TabsActivity tabs, double latitude, double longitude) {
        Context app = RuntimeEnvironment.getApplication();
        // Permission, high-accuracy location mode and an enabled GPS provider are all set before
        // the tap, so that the check-in screen goes on to request a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(findText(tabs, "Check In"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated after the tap so that it reaches whatever listener the tap
        // registered.
        shadowOf(locationManager).simulateLocation(fix);
        // Lets the location callback and anything it posts run before the caller asserts.
        idle();
    }

    /** A member opens the feature from More, checks in beside Riverside (101) and says Yes. */
    static TabsActivity checkIn() throws Exception {
        TabsActivity tabs = startSignedIn();
        // An active subscription is needed first, or the feature opens on its join pages instead
        // of check-in.
        subscribe("plan_unlimited_monthly");
        openFromMore(tabs, "Wash Membership");
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipCheckInFragment);
        checkInAt(tabs, 30.2455, -97.7462);
        // Yes confirms the matched location, which opens the service list.
        click(findText(tabs, "Yes"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipSelectServiceFragment);
        return tabs;
    }

    /** Taps More, then the row of that title (the list lays out only the rows that fit the screen). */
    static void openFromMore(TabsActivity tabs, String title) {
        click(findText(tabs, "More"));
        android.widget.ListView list = (android.widget.ListView) findList(tabs.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row straight from the adapter, so rows outside the laid-out area can
            // still be matched.
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (findText(row, title) != null) {
                // Clicks with the adapter's item id so that the list's item listener receives the
                // same arguments a real tap would give.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no row contains the title.
        fail("No row " + title);
    }

    static android.view.View findList(android.view.View view) {
        // Depth-first: returns the first visible ListView met, or null when there is none.
        if (view instanceof android.widget.ListView && view.getVisibility() == android.view.View.VISIBLE) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    static String message(AlertDialog dialog) {
        // String.valueOf turns a missing message into "null", so comparisons fail with a message
        // instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void typeIn(Dialog dialog, int inputId, int doneId, String text) {
        // Looks up both views within the dialog, not the activity, since the entry fields belong
        // to the dialog's window.
        type((EditText) dialog.findViewById(inputId), text);
        click(dialog.findViewById(doneId));
    }

    @Test
    public void joinIsDeclinedUnpaidAndMakesAMemberWhenPaid() {
        TabsActivity tabs = startSignedIn();
        openFromMore(tabs, "Wash Membership");
        assertNotNull(screenText(tabs), findText(tabs, "Just $29 Per Month"));
        // Four Continue taps page through to the payment screen.
        for (int page = 0; page < 4; page++) click(findText(tabs, "Continue"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipPaymentStripeFragment);

        // A coupon and a referral code the service doesn't know show its message
        click(tabs.findViewById(R.id.img_enter_coupon_code));
        typeIn(openDialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "FREEWASH");
        // An unknown coupon shows its message and leaves the entry dialog open, so the dialog is
        // dismissed before the next attempt.
        assertEquals("The coupon code you entered is not valid.", message(ShadowAlertDialog.getLatestAlertDialog()));
        openDialog().dismiss();
        click(tabs.findViewById(R.id.img_enter_referral_code));
        typeIn(openDialog(), R.id.input_referral_code, R.id.button_referral_code_done, "NOBODY0000");
        assertEquals("The referral code you entered is not valid.", message(ShadowAlertDialog.getLatestAlertDialog()));
        openDialog().dismiss();
        click(tabs.findViewById(R.id.img_enter_coupon_code));
        typeIn(openDialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "WASH5");
        // A valid code closes the entry dialog, leaving none open.
        assertNull(openDialog());

        PetWashTest.enterCard(tabs);
        click(tabs.findViewById(R.id.button_car_wash_membership_pay));
        assertEquals(Billing.DECLINED, message(ShadowAlertDialog.getLatestAlertDialog()));
        // A declined payment must leave the account inactive.
        assertEquals("N", Store.get().account(EMAIL).optString("activeSubscription"));
        openDialog().dismiss();

        Billing.paid = true;
        click(tabs.findViewById(R.id.button_car_wash_membership_pay));
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(complete), message(complete).startsWith("Thank you for your purchase!"));
        JSONObject order = Store.get().list("subscriptionorders").optJSONObject(0);
        assertEquals("plan_unlimited_monthly", order.optString("planId"));
        // The thank-you message quotes the order id that the service stored.
        assertTrue(message(complete).contains(order.optString("orderId")));
        assertEquals("WASH5", Store.get().list("couponuses").optJSONObject(0).optString("couponCode"));
        // Checks the app-wide content the app holds, not only Store, for the purchased flag.
        assertEquals("Y", AppManagerContent.purchased());

        click(complete.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipNewMemberFragment);
        click(findText(tabs, "Continue"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipCheckInFragment);
    }

    @Test
    public void checkInMatchesTheNearbyOpenLocationOrSaysSorry() throws Exception {
        TabsActivity tabs = startSignedIn();
        subscribe("plan_unlimited_monthly");
        openFromMore(tabs, "Wash Membership");
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipCheckInFragment);

        // Four kilometres from every open site
        checkInAt(tabs, 30.2800, -97.7460);
        assertEquals("Sorry!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Without a match, the Yes confirmation is never offered.
        assertNull(findText(tabs, "Yes"));
        openDialog().dismiss();

        // Beside North Lamar (102): the app switches to that location
        checkInAt(tabs, 30.3542, -97.7001);
        assertEquals("102", prefs().get("KEY_LOCATION_ID"));
        // The switch is saved to the app's prefs and also sent to the service.
        assertTrue(WebServiceStandIn.requests().toString().contains("savelocationid.php {\"locationid\":\"102\""));
        click(findText(tabs, "Yes"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipSelectServiceFragment);
        assertNotNull(findText(tabs, "Bright Bay - North Lamar"));
        assertNotNull(findText(tabs, "Vacuum Station"));
    }

    @Test
    public void restrictionsAnswerFiltersThePrograms() throws Exception {
        TabsActivity tabs = checkIn();
        click(findText(tabs, "Tunnel Wash"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipRestrictionsFragment);
        click(findText(tabs, "Yes"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipSelectProgramFragment);
        assertNotNull(findText(tabs, "Basic Wash"));
        assertNotNull(findText(tabs, "Deluxe Wash"));
        assertNull(findText(tabs, "Ultimate Wash"));
        // Besides filtering the programs, the screen states that only accessory-safe programs are
        // shown.
        assertNotNull(findText(tabs, "Only programs safe for vehicles with accessories are shown."));
    }

    @Test
    public void washCodeIsIssuedKeptAndClearedWhenFinished() throws Exception {
        TabsActivity tabs = checkIn();
        click(findText(tabs, "Tunnel Wash"));
        click(findText(tabs, "No"));
        click(findText(tabs, "Ultimate Wash"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipWashCodeFragment);
        // Takes the first key, relying on this flow having created exactly one code; next() throws
        // if the table is empty.
        String code = Store.get().table("washcodes").keys().next();
        assertEquals("membership", Store.get().table("washcodes").optJSONObject(code).optString("type"));
        assertNotNull(screenText(tabs), findText(tabs, code));
        assertEquals(code, prefs().get("KEY_WASH_CODE"));
        // The barcode image is requested for the same code text that is displayed.
        assertTrue(WebServiceStandIn.requests().toString().contains("/lib/barcode/barcode.php {\"text\":\"" + code));
        JSONObject wash = Store.get().list("usage").optJSONObject(Store.get().list("usage").length() - 1);
        // Expected usage entry: program, type and location, joined with spaces.
        assertEquals("Ultimate Wash membership 101", wash.optString("program") + " " + wash.optString("type") + " " + wash.optString("locationId"));

        click(findText(tabs, "Finished"));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("", prefs().get("KEY_WASH_CODE"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipCheckInFragment);
    }

    @Test
    public void washCodeIsRefusedWithoutAnActiveMembership() throws Exception {
        TabsActivity tabs = checkIn();
        // Counts the usage entries before the attempt so the test can prove no wash was recorded.
        int washes = Store.get().list("usage").length();
        // The flag is cleared after check-in, so only the wash code request meets the inactive
        // account.
        Store.get().account(EMAIL).put("activeSubscription", "N");
        click(findText(tabs, "Tunnel Wash"));
        click(findText(tabs, "No"));
        click(findText(tabs, "Basic Wash"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message(alert), message(alert).startsWith("Your membership is not active"));
        assertEquals(washes, Store.get().list("usage").length());
        click(alert.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipCheckInFragment);
    }

    @Test
    public void nayaxProgramStartsTheMachineWithoutACharge() throws Exception {
        TabsActivity tabs = checkIn();
        click(findText(tabs, "Vacuum Station"));
        // Vacuum Station opens a program list here, and Vacuum is picked from it.
        click(findText(tabs, "Vacuum"));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipNayaxFragment);
        click(findText(tabs, "Activate"));
        String steps = waitForText(tabs, "Thank you for stopping by today. We look forward to seeing you soon!");
        // The text collected along the way includes the intermediate machine prompt, showing the
        // steps were shown in turn.
        assertTrue(steps, steps.contains("Please refer to the machine and select your item(s)..."));
        JSONObject transaction = Store.get().table("nayax").optJSONObject(Store.get().table("nayax").keys().next());
        assertEquals("NX-2001", transaction.optString("nayaxid"));
        // Expected final step of the machine transaction: SALE_RECEIVED.
        assertEquals("SALE_RECEIVED", transaction.optString("currentStep"));
        // The machine is started without any card charge.
        assertEquals(0, Store.get().list("charges").length());
        click(openDialog().findViewById(R.id.button_nayax_transaction_status_close));
        assertTrue(currentFragment(tabs) instanceof CarWashMembershipCheckInFragment);
    }

    /** The first visible field under the activity whose hint is that text. */
    static android.view.View findHint(android.app.Activity activity, String hint) {
        // Breadth-first from the decor view, so the shallowest matching field wins.
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            // String.valueOf turns a null hint into "null", so a view without a hint never matches
            // a real hint text.
            if (view instanceof TextView && hint.contentEquals(String.valueOf(((TextView) view).getHint()))) return view;
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
        return null;
    }

    /** Runs the looper (the status timer polls every 1.5 s) until a dialog shows that text; the texts seen on the way. */
    static String waitForText(TabsActivity tabs, String text) {
        StringBuilder seen = new StringBuilder();
        // The 15-second deadline is measured in wall-clock time, while idle() advances the looper
        // so each poll of the status timer can run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            String screen = screenText(tabs);
            // Every pass appends the whole screen text, so the returned trace repeats text; it
            // serves to check which messages appeared.
            seen.append(screen);
            if (screen.contains(text)) return seen.toString();
        }
        fail("Never showed [" + text + "]: " + seen);
        // Never reached, because fail throws; the return satisfies the compiler.
        return null;
    }

    /** The content the app now holds. */
    static class AppManagerContent {
        static String purchased() {
            // Reads the purchased value inside the carwashmembership object of the content that
            // AppManager's single instance holds.
            return com.valvazo.Autowash.utilities.AppManager.getInstance().appContent.optJSONObject("carwashmembership").optString("purchased");
        }
    }
}
