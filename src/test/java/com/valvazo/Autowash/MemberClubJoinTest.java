/*
 * Robolectric tests that drive the Unlimited Club screens inside a running TabsActivity. They
 * cover joining with a plan, a vehicle, a coupon and a card; the club summary and where Start
 * Washing leads at each location; and connecting vehicles through Smartcar authorisation. Each
 * test signs in with MembershipTest.startSignedIn and seeds the shared Store that the app's
 * requests read and write. It then taps views found by their text and asserts on the current
 * fragment and on Store tables. The declined-payment checks run before Billing.paid is set to
 * true, so those steps rely on it starting unset.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.CarWashMemberClubAddBillingStripeFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubAddVehicleFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubCheckInFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubSmartcarSelectVehicleFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubSummaryFragment;
import com.valvazo.Autowash.fragments.CarWashScanQrCodeFragment;
import com.valvazo.Autowash.fragments.SmartcarAuthorizationFragment;
import com.valvazo.Autowash.server.Billing;
import com.valvazo.Autowash.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static com.valvazo.Autowash.AppLauncher.*;
import static com.valvazo.Autowash.MembershipTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MemberClubJoinTest {

    /** Picks the row of that text in the dialog now showing. */
    static void pick(String text) {
        // Searches the dialog's own view tree rather than the activity's, because picker rows live
        // in the dialog window and not under the tabs' content.
        click(findText(openDialog().getWindow().getDecorView(), text));
    }

    @Test
    public void joinWithPlanVehicleAndCardIsDeclinedUnpaidAndSavedWhenPaid() {
        TabsActivity tabs = startSignedIn();
        // The first Continue leaves the intro page; the second, after the plan tap, moves on to
        // the vehicle form.
        click(findText(tabs, "Unlimited Club"));
        assertNotNull(findText(tabs, "Join the Unlimited Club: one monthly plan per vehicle, as many washes as you like."));
        click(findText(tabs, "Continue"));
        // With no vehicle on the account yet, the extra-vehicle plan must not be listed.
        assertNull(findText(tabs, "Basic Club (extra vehicle)"));
        click(findText(tabs, "Ultimate Club"));
        click(findText(tabs, "Continue"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubAddVehicleFragment);

        click(findText(tabs, "Select Make"));
        pick("Toyota");
        click(findText(tabs, "Select Model"));
        pick("RAV4");
        click(findText(tabs, "Select Color"));
        pick("Blue");
        EditText plate = (EditText) tabs.findViewById(R.id.text_car_wash_member_club_add_vehicle_license_plate_number);
        // A plate containing a hyphen keeps Continue disabled; the spaced form that follows
        // enables it.
        type(plate, "TX-4821");
        assertFalse(tabs.findViewById(R.id.button_add_vehicle_continue).isEnabled());
        type(plate, "TXK 4821");
        // The app stores "TXK 4821" as "TXK4821", with the space removed, as the saved record and
        // the summary both show below.
        click(findText(tabs, "Continue"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubAddBillingStripeFragment);

        click(tabs.findViewById(R.id.img_enter_coupon_code));
        // An expired code shows its own message and leaves the coupon dialog open, so the dialog
        // is dismissed before the next code is tried.
        typeIn(openDialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "WINTER10");
        assertEquals("The coupon code you entered has expired.", message(ShadowAlertDialog.getLatestAlertDialog()));
        openDialog().dismiss();
        click(tabs.findViewById(R.id.img_enter_coupon_code));
        typeIn(openDialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "SHINE2");
        click(tabs.findViewById(R.id.img_select_payment_method));
        type((TextView) findHint(tabs, "Card number"), "5555555555554444");
        type((TextView) findHint(tabs, "MM/YY"), "11/33");
        type((TextView) findHint(tabs, "CVC"), "321");
        click(findText(tabs, "Save Card"));
        click(findText(tabs, "Register"));
        assertEquals(Billing.DECLINED, message(ShadowAlertDialog.getLatestAlertDialog()));
        // A declined payment must save no vehicle plan at all.
        assertEquals(0, Store.get().table("vehicleplans").length());
        openDialog().dismiss();

        Billing.paid = true;
        // Submits the same billing screen a second time, now with the payment set to succeed.
        click(tabs.findViewById(R.id.button_car_wash_member_club_register));
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Registration Complete!", shadowOf(complete).getTitle());
        // The vehicleplans table keys an array of vehicles by account email; the join should have
        // written exactly this first entry.
        JSONObject vehicle = Store.get().table("vehicleplans").optJSONArray(EMAIL).optJSONObject(0);
        // The five fields are joined with spaces so that a single comparison reports every
        // mismatch at once.
        assertEquals("Toyota RAV4 Blue TXK4821 club_ultimate", vehicle.optString("make") + " " + vehicle.optString("model") + " "
                + vehicle.optString("color") + " " + vehicle.optString("licensePlateNumber") + " " + vehicle.optString("planId"));
        assertEquals("club_ultimate", Store.get().list("subscriptionorders").optJSONObject(0).optString("planId"));
        // Confirms that the coupon accepted earlier is recorded only once payment succeeds.
        assertEquals("SHINE2", Store.get().list("couponuses").optJSONObject(0).optString("couponCode"));

        // The neutral button on the completion dialog leads on to the club summary.
        click(complete.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
        // The screen's text is passed as the failure message so that a miss shows what was
        // actually displayed.
        assertNotNull(screenText(tabs), findText(tabs, "Toyota RAV4 Blue"));
        assertNotNull(findText(tabs, "Plate # TXK4821"));
    }

    /** Jordan's club vehicle, as a paid join leaves it. */
    static void member() throws Exception {
        // Writes directly to Store what a paid join would leave: an active club_basic
        // subscription, and one vehicle, 5001, with an empty plate. Putting the array under EMAIL
        // replaces any vehicles already stored there.
        subscribe("club_basic");
        JSONObject vehicle = new JSONObject().put("vehicleId", "5001").put("make", "Honda").put("model", "Civic").put("color", "Red")
                .put("licensePlateNumber", "").put("planId", "club_basic").put("planName", "Basic Club").put("discountPlan", "N");
        Store.get().table("vehicleplans").put(EMAIL, new JSONArray().put(vehicle));
    }

    @Test
    public void summaryListsTheVehiclesAndStartsWashingByLocation() throws Exception {
        TabsActivity tabs = startSignedIn();
        // Seeded after the activity starts but before the club is opened, so the summary reads
        // this vehicle when it loads.
        member();
        click(findText(tabs, "Unlimited Club"));
        // Because a vehicle plan exists, the club entry opens the summary instead of the join
        // pages.
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
        assertNotNull(findText(tabs, "Welcome, Jordan!"));
        assertNotNull(findText(tabs, "Honda Civic Red"));
        assertNotNull(findText(tabs, "Basic Club"));
        click(findText(tabs, "Start Washing"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubCheckInFragment);

        // Round Rock (103) serves club members through an attendant
        prefs().put("KEY_LOCATION_ID", "103");
        tabs = (TabsActivity) startApp(true);
        // The membership is seeded again for the restarted app before the club is opened.
        member();
        click(findText(tabs, "Unlimited Club"));
        click(findText(tabs, "Start Washing"));
        // At this location Start Washing leads to QR scanning instead of the GPS check-in.
        assertTrue(currentFragment(tabs) instanceof CarWashScanQrCodeFragment);
    }

    /** Loads the page as the WebView would (through the stand-in) and tells the screen's WebViewClient it finished. */
    static String follow(WebView webView, String url) throws Exception {
        // Reads the page itself, because the WebView only records the URL it was asked to load.
        InputStream in = new URL(url).openStream();
        // The "\A" delimiter matches only the start of input, so next() returns the whole body in
        // one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // Calls the screen's own client by hand, as a real page load would, so that the fragment
        // reacts to the redirect URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        // Lets the work posted by the callback, such as a fragment change, run before the caller
        // makes its assertions.
        idle();
        return page;
    }

    @Test
    public void smartcarAuthorisationListsTheConnectedVehicles() throws Exception {
        TabsActivity tabs = startSignedIn();
        openFromMore(tabs, "Connect Your Car");
        assertTrue(currentFragment(tabs) instanceof SmartcarAuthorizationFragment);
        WebView webView = (WebView) tabs.findViewById(R.id.webview_smartcar_authorization);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The last loaded URL is passed as the message so that a wrong authorisation address is
        // shown in full.
        assertTrue(page, page.startsWith("https://connect.smartcar.com/oauth/authorize?response_type=code"));
        // The state parameter carries the app id and the account email, percent-encoded with %7C
        // and %40.
        String redirect = "https://www.appvendor.example/ws/smartcar/oauthredirect.php?state=YOUR_APP_ID%7Cjordan.lee%40example.com";

        // The owner refuses access: the screen stays and nothing is connected
        follow(webView, redirect + "&error=access_denied");
        // A refused authorisation must keep the user on this screen and store no connection.
        assertTrue(currentFragment(tabs) instanceof SmartcarAuthorizationFragment);
        assertEquals(0, Store.get().table("smartcarconnections").length());

        // A redirect with a code returns a body whose JSON reports "error":false, and the app then
        // moves on to the vehicle picker.
        assertTrue(follow(webView, redirect + "&code=7b1d0c9e").contains("\"error\":false"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSmartcarSelectVehicleFragment);
        assertNotNull(screenText(tabs), findText(tabs, "2021 Subaru Outback"));
        assertNotNull(findText(tabs, "2019 Toyota RAV4"));
        click(findText(tabs, "2019 Toyota RAV4"));
        // Tapping one vehicle marks only that row; the other row's tick stays GONE.
        assertEquals(android.view.View.VISIBLE, OrderingTest.row(findText(tabs, "2019 Toyota RAV4")).findViewById(R.id.img_vehicle_selected).getVisibility());
        assertEquals(android.view.View.GONE, OrderingTest.row(findText(tabs, "2021 Subaru Outback")).findViewById(R.id.img_vehicle_selected).getVisibility());
    }
}
