/*
 * Robolectric tests for a club member washing and managing a plan: check-in, the restrictions
 * question, choosing a program and holding the wash code, the vacuum machine, changing plan and
 * cancelling. summary seeds one paid vehicle in Store and opens the club summary, and services
 * continues from there through Start Washing and a check-in to reach the service list. Tests then
 * tap through the screens and assert on the fragment shown and on the Store lists that the app's
 * requests fill, such as washcodes, usage, subscriptionorders and subscriptions. vehicles returns
 * the array actually held in Store, so a test can change it in place to alter what the app sees
 * partway through a flow.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.CarWashMemberClubCancelPlanFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubCheckInFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubNayaxFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubRestrictionsFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubSelectProgramFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubSelectServiceFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubSummaryFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubUpdateBillingStripeFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubUpdatePlanFragment;
import com.valvazo.Autowash.fragments.CarWashMemberClubWashCodeFragment;
import com.valvazo.Autowash.server.Billing;
import com.valvazo.Autowash.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.valvazo.Autowash.AppLauncher.*;
import static com.valvazo.Autowash.MembershipTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MemberClubWashTest {

    /** Jordan's Honda (vehicle 5001) on that plan, as a paid join leaves it; the club's summary is open. */
    static TabsActivity summary(String planId, String planName) throws Exception {
        TabsActivity tabs = startSignedIn();
        // Adds the active subscription first; the vehicle record below repeats the same planId so
        // that the two agree.
        subscribe(planId);
        JSONObject vehicle = new JSONObject().put("vehicleId", "5001").put("make", "Honda").put("model", "Civic").put("color", "Red")
                .put("licensePlateNumber", "").put("planId", planId).put("planName", planName).put("discountPlan", "N");
        // Replaces the account's vehicle list with this single vehicle, so each test starts from
        // exactly one vehicle.
        Store.get().table("vehicleplans").put(EMAIL, new JSONArray().put(vehicle));
        click(findText(tabs, "Unlimited Club"));
        // The screen text is the failure message, so a wrong landing screen shows what appeared
        // instead.
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
        return tabs;
    }

    /** Start Washing, check in beside Riverside (101), Yes: the services the plan covers there. */
    static TabsActivity services(String planId, String planName) throws Exception {
        TabsActivity tabs = summary(planId, planName);
        click(findText(tabs, "Start Washing"));
        // Coordinates beside location 101; a fix far from every site gets the Sorry dialog
        // instead.
        checkInAt(tabs, 30.2455, -97.7462);
        // Yes confirms the matched location, which opens the service list.
        click(findText(tabs, "Yes"));
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof CarWashMemberClubSelectServiceFragment);
        return tabs;
    }

    static JSONArray vehicles() {
        // org.json returns the stored array itself, not a copy, so later put and remove calls
        // change the data the app reads.
        return Store.get().table("vehicleplans").optJSONArray(EMAIL);
    }

    @Test
    public void washCodeForACoveredProgramIsKeptUntilFinished() throws Exception {
        TabsActivity tabs = summary("club_basic", "Basic Club");
        click(findText(tabs, "Start Washing"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubCheckInFragment);
        // A fix about four kilometres from the open sites must be refused with the Sorry title.
        checkInAt(tabs, 30.2800, -97.7460);
        assertEquals("Sorry!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        openDialog().dismiss();
        // After the refusal is dismissed, the same check-in screen accepts a second fix, this time
        // beside location 101.
        checkInAt(tabs, 30.2455, -97.7462);
        click(findText(tabs, "Yes"));

        click(findText(tabs, "Tunnel Wash"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubRestrictionsFragment);
        // No answers the accessories question, so the program list is filtered only by what the
        // plan covers.
        click(findText(tabs, "No"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSelectProgramFragment);
        // The program list lacks Ultimate Wash here; the club_basic plan is the only filter left
        // after answering No.
        assertNull("the Basic plan doesn't cover it", findText(tabs, "Ultimate Wash"));
        click(findText(tabs, "Deluxe Wash"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubWashCodeFragment);

        String shown = ((TextView) tabs.findViewById(R.id.text_car_wash_member_club_wash_code)).getText().toString();
        // The code shown on screen is the key of its record in the washcodes table.
        JSONObject code = Store.get().table("washcodes").optJSONObject(shown);
        // Expected record: type member, program deluxe, vehicle 5001, plan club_basic, joined with
        // spaces for a single comparison.
        assertEquals("member deluxe 5001 club_basic", code.optString("type") + " " + code.optString("programId") + " "
                + code.optString("vehicleId") + " " + code.optString("planId"));
        // Reads the last usage entry, which is the wash this code just booked.
        JSONObject usage = Store.get().list("usage").optJSONObject(Store.get().list("usage").length() - 1);
        assertEquals("membership Deluxe Wash", usage.optString("type") + " " + usage.optString("program"));
        // The code is also kept in prefs so that it survives until Finished is confirmed.
        assertEquals(shown, prefs().get("KEY_WASH_CODE"));

        click(findText(tabs, "Finished"));
        // The positive button confirms Finished; only then is the stored code cleared to an empty
        // string.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
        assertEquals("", prefs().get("KEY_WASH_CODE"));
    }

    @Test
    public void vehicleWithAccessoriesGetsOnlyProgramsThatAllowThem() throws Exception {
        TabsActivity tabs = services("club_ultimate", "Ultimate Club");
        click(findText(tabs, "Tunnel Wash"));
        // Yes means the vehicle has accessories.
        click(findText(tabs, "Yes"));
        assertNotNull(screenText(tabs), findText(tabs, "Deluxe Wash"));
        // Even on the Ultimate plan, answering Yes hides Ultimate Wash and Ceramic Shield while
        // Deluxe Wash stays listed.
        assertNull(findText(tabs, "Ultimate Wash"));
        assertNull(findText(tabs, "Ceramic Shield"));
    }

    @Test
    public void aPlanEndedElsewhereGetsNoCodeAndSaysWhy() throws Exception {
        TabsActivity tabs = services("club_basic", "Basic Club");
        click(findText(tabs, "Tunnel Wash"));
        click(findText(tabs, "No"));
        // Removes the only vehicle after the program list has loaded, so the plan looks ended when
        // the code is requested.
        vehicles().remove(0);
        click(findText(tabs, "Basic Wash"));
        AlertDialog oops = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This vehicle has no active member plan. Please check your plan and try again.", message(oops));
        // No wash code may be created for a vehicle without a plan.
        assertEquals(0, Store.get().table("washcodes").length());
        // The negative button on the refusal dialog returns to the summary.
        click(oops.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void vacuumStartsTheNayaxMachine() throws Exception {
        TabsActivity tabs = services("club_basic", "Basic Club");
        // In the club flow, Vacuum Station goes straight to the machine screen with no program
        // step in between.
        click(findText(tabs, "Vacuum Station"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubNayaxFragment);
        click(findText(tabs, "Activate"));
        // Runs the looper until the status polling reaches its closing message.
        waitForText(tabs, "Thank you for stopping by today. We look forward to seeing you soon!");
        JSONObject sale = Store.get().list("nayaxsales").optJSONObject(0);
        // Expected sale: kind notifymember, machine NX-2001, vehicle 5001.
        assertEquals("notifymember NX-2001 5001", sale.optString("kind") + " " + sale.optString("nayaxid") + " " + sale.optString("vehicleid"));
        // A member's vacuum session must record no card charge.
        assertEquals(0, Store.get().list("charges").length());
        click(openDialog().findViewById(R.id.button_nayax_transaction_status_close));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
    }

    @Test
    public void changePlanIsDeclinedUnpaidAndShowsTheNewPlanWhenPaid() throws Exception {
        TabsActivity tabs = summary("club_basic", "Basic Club");
        // A second subscription and a second vehicle, a Ford on club_ultimate_extra, let the test
        // check that changing the Honda's plan leaves the Ford's untouched.
        subscribe("club_ultimate_extra");
        vehicles().put(new JSONObject().put("vehicleId", "5002").put("make", "Ford").put("model", "Mustang").put("planId", "club_ultimate_extra"));
        click(findText(tabs, "Change Plan"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubUpdatePlanFragment);
        click(findText(tabs, "Basic Club"));
        // Selecting the plan the vehicle already has keeps Continue disabled.
        assertFalse(findText(tabs, "Continue").isEnabled());
        click(findText(tabs, "Ultimate Club"));
        click(findText(tabs, "Continue"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubUpdateBillingStripeFragment);
        PetWashTest.enterCard(tabs);
        click(findText(tabs, "Register"));
        assertEquals(Billing.DECLINED, message(ShadowAlertDialog.getLatestAlertDialog()));
        // After the decline, the Honda still holds club_basic.
        assertEquals("club_basic", vehicles().optJSONObject(0).optString("planId"));
        openDialog().dismiss();

        Billing.paid = true;
        click(tabs.findViewById(R.id.button_car_wash_member_club_register));
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Complete!", shadowOf(complete).getTitle());
        JSONObject order = Store.get().list("subscriptionorders").optJSONObject(0);
        // Expected order: the new planId followed by the update flag Y, which marks this order as
        // a plan change.
        assertEquals("club_ultimate Y", order.optString("planId") + " " + order.optString("update"));
        click(complete.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
        assertNotNull(screenText(tabs), findText(tabs, "Ultimate Club"));
        // The first vehicle in the array is the Honda, now moved to the new plan.
        assertEquals("club_ultimate", vehicles().optJSONObject(0).optString("planId"));
        // Subscriptions are listed in insertion order: the Honda's old plan is canceled, the
        // Ford's stays active, and the new plan is appended as active.
        assertEquals("the Honda's old plan ended, the Ford's kept", "club_basic canceled, club_ultimate_extra active, club_ultimate active", subscriptions());
    }

    @Test
    public void cancelNeedsTheAccountEmailAndEndsTheVehiclePlan() throws Exception {
        TabsActivity tabs = summary("club_basic", "Basic Club");
        click(findText(tabs, "Change Plan"));
        click(findText(tabs, "Cancel Plan"));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubCancelPlanFragment);
        // Cancelling stays disabled until the account email has been confirmed.
        assertFalse(tabs.findViewById(R.id.button_car_wash_member_club_cancel_plan).isEnabled());

        click(tabs.findViewById(R.id.img_chevron_car_wash_membership_email));
        android.app.Dialog entry = openDialog();
        // An address that does not match the account is refused with the message asserted below.
        typeIn(entry, R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, "sam.lee@example.com");
        assertEquals("Please be sure to enter a valid email address that matches the one under which this membership account is registered.",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Differs from EMAIL only in letter case and is accepted, so the comparison ignores case.
        typeIn(entry, R.id.input_cancel_plan_member_email, R.id.button_cancel_plan_member_done, "Jordan.Lee@example.com");
        // The positive button confirms the matching email, which enables the cancel button.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        click(tabs.findViewById(R.id.button_car_wash_member_club_cancel_plan));

        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancellation Complete!", shadowOf(done).getTitle());
        // Cancelling removes the vehicle from the account's array, leaving it empty.
        assertEquals(0, vehicles().length());
        assertEquals("canceled", Store.get().list("subscriptions").optJSONObject(0).optString("status"));
        // With no subscription left active, the account flag falls back to N.
        assertEquals("N", Store.get().account(EMAIL).optString("activeSubscription"));
        click(done.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(currentFragment(tabs) instanceof CarWashMemberClubSummaryFragment);
        // The summary no longer lists the cancelled vehicle.
        assertNull(screenText(tabs), findText(tabs, "Honda Civic Red"));
    }

    @Test
    public void cancelIsOfferedOnlyWhereTheLocationAllowsIt() throws Exception {
        TabsActivity tabs = summary("club_basic", "Basic Club");
        click(findText(tabs, "Start Washing"));
        // The fix is beside location 102, so check-in switches the app's location, as the
        // assertion that follows shows.
        checkInAt(tabs, 30.3542, -97.7001);
        assertEquals("102", prefs().get("KEY_LOCATION_ID"));
        click(findText(tabs, "Unlimited Club"));
        click(findText(tabs, "Change Plan"));
        assertNotNull(findText(tabs, "Continue"));
        // At location 102 the Change Plan screen offers Continue but no Cancel Plan, whereas at
        // 101 in the test above it does.
        assertNull(findText(tabs, "Cancel Plan"));
    }
}
