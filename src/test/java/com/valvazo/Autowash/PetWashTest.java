/*
 * Drives the Pet Wash Club screens end to end under Robolectric: joining a plan, washing at a
 * station and changing plans. Each test signs in, reaches the club from More, and clicks through
 * real fragments while the in-process Store and Billing record what the app sent. Billing.paid is
 * flipped to true partway through the join and change-plan tests, so each runs the same button
 * first as a decline and then as a success. startWithPetPlan seeds the "petplans" table directly,
 * so the wash tests begin where a paid join would leave them.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;
import android.widget.TextView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.PetWashMemberClubAddBillingStripeFragment;
import com.valvazo.Autowash.fragments.PetWashMemberClubCheckInFragment;
import com.valvazo.Autowash.fragments.PetWashMemberClubNayaxFragment;
import com.valvazo.Autowash.fragments.PetWashMemberClubSelectProgramFragment;
import com.valvazo.Autowash.fragments.PetWashMemberClubSummaryFragment;
import com.valvazo.Autowash.fragments.PetWashMemberClubUpdateBillingStripeFragment;
import com.valvazo.Autowash.fragments.PetWashMemberClubUpdatePlanFragment;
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
public class PetWashTest {

    /** Jordan has a pet on that plan, as a paid join leaves it. */
    static TabsActivity startWithPetPlan(String planId, String planName) throws Exception {
        TabsActivity tabs = startSignedIn();
        subscribe(planId);
        Store.get().table("petplans").put(EMAIL, new JSONArray().put(new JSONObject().put("petId", "501").put("planId", planId).put("planName", planName)));
        openFromMore(tabs, "Pet Wash Club");
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof PetWashMemberClubSummaryFragment);
        return tabs;
    }

    /**
     * Opens the card dialog from the payment-method image, fills the three fields found by their
     * hints and saves; both billing tests call it before pressing register.
     */
    static void enterCard(TabsActivity tabs) {
        click(tabs.findViewById(R.id.img_select_payment_method));
        type((TextView) findHint(tabs, "Card number"), "4242424242424242");
        type((TextView) findHint(tabs, "MM/YY"), "12/34");
        type((TextView) findHint(tabs, "CVC"), "123");
        click(findText(tabs, "Save Card"));
    }

    @Test
    public void joinIsDeclinedUnpaidAndListsThePetPlanWhenPaid() {
        TabsActivity tabs = startSignedIn();
        openFromMore(tabs, "Pet Wash Club");
        // The invitation text is read from the stored app content, so the check follows whatever
        // that content holds.
        assertNotNull(screenText(tabs), findText(tabs, Store.get().table("appcontent").optJSONObject("carwashmembership").optString("petWashMemberClubInvitationText")));
        click(findText(tabs, "Continue"));
        click(findText(tabs, "Ultimate Club"));
        click(findText(tabs, "Continue"));
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof PetWashMemberClubAddBillingStripeFragment);

        click(tabs.findViewById(R.id.img_enter_coupon_code));
        // The coupon entered here is only recorded once a paid registration goes through, as the
        // couponuses check below shows.
        typeIn(openDialog(), R.id.input_coupon_code, R.id.button_coupon_code_done, "WASH5");
        enterCard(tabs);
        click(tabs.findViewById(R.id.button_pet_wash_member_club_register));
        assertEquals(Billing.DECLINED, message(ShadowAlertDialog.getLatestAlertDialog()));
        // A declined payment must leave no pet plan behind; pets() gives an empty array when EMAIL
        // has no row, so this count works on a fresh store.
        assertEquals(0, PetWashTestState.pets().length());
        openDialog().dismiss();

        // From here on billing succeeds, so the same register button now stores the plan and shows
        // the completion dialog.
        Billing.paid = true;
        click(tabs.findViewById(R.id.button_pet_wash_member_club_register));
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Registration Complete!", shadowOf(complete).getTitle());
        assertEquals("club_ultimate", PetWashTestState.pets().optJSONObject(0).optString("planId"));
        assertEquals("WASH5", Store.get().list("couponuses").optJSONObject(0).optString("couponCode"));
        // The neutral button closes the dialog and returns to the summary, which now shows the new
        // plan's name and perk.
        click(complete.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(currentFragment(tabs) instanceof PetWashMemberClubSummaryFragment);
        assertNotNull(screenText(tabs), findText(tabs, "Ultimate Club"));
        assertNotNull(findText(tabs, "Unlimited pet washes"));
    }

    @Test
    public void washAtThePetStationRunsTheMachineAndCountsTheWash() throws Exception {
        TabsActivity tabs = startWithPetPlan("club_ultimate", "Ultimate Club");
        assertNotNull(findText(tabs, "0 washes this month"));
        click(findText(tabs, "Start Washing"));
        assertTrue(currentFragment(tabs) instanceof PetWashMemberClubCheckInFragment);
        // This point is rejected with a "Sorry!" dialog, which must be dismissed before checking
        // in again at the accepted point about 0.0345 degrees of latitude further south.
        checkInAt(tabs, 30.2800, -97.7460);
        assertEquals("Sorry!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        openDialog().dismiss();
        checkInAt(tabs, 30.2455, -97.7462);
        click(findText(tabs, "Yes"));

        // The only service the plan offers here opens its two programs
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof PetWashMemberClubSelectProgramFragment);
        assertNotNull(findText(tabs, "Pet Shampoo & Rinse"));
        click(findText(tabs, "Pet Spa (conditioner & blow dry)"));
        assertTrue(currentFragment(tabs) instanceof PetWashMemberClubNayaxFragment);
        click(findText(tabs, "Activate"));
        waitForText(tabs, "Thank you for stopping by today. We look forward to seeing you soon!");
        // The sale logged by the machine activation carries the program clicked and the seeded pet
        // id, tying the wash to that pet.
        JSONObject sale = Store.get().list("nayaxsales").optJSONObject(0);
        assertEquals("notifymemberpet", sale.optString("kind"));
        assertEquals("petwash_spa", sale.optString("programid"));
        assertEquals("501", sale.optString("petid"));
        click(openDialog().findViewById(R.id.button_nayax_transaction_status_close));
        assertTrue(currentFragment(tabs) instanceof PetWashMemberClubSummaryFragment);
        // The count went from "0 washes" to "1 wash", so the summary both rereads the count and
        // switches to the singular.
        assertNotNull(screenText(tabs), findText(tabs, "1 wash this month"));
    }

    @Test
    public void aBasicPlanOffersOnlyTheProgramItCovers() throws Exception {
        // With only one program covered, the check-in skips program selection and goes straight to
        // the machine screen.
        TabsActivity tabs = startWithPetPlan("club_basic", "Basic Club");
        assertNotNull(findText(tabs, "4 pet washes per month"));
        click(findText(tabs, "Start Washing"));
        checkInAt(tabs, 30.2455, -97.7462);
        click(findText(tabs, "Yes"));
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof PetWashMemberClubNayaxFragment);
        assertNotNull(findText(tabs, "Pet Shampoo & Rinse"));
    }

    @Test
    public void changePlanIsDeclinedUnpaidAndShowsTheNewPlanWhenPaid() throws Exception {
        TabsActivity tabs = startWithPetPlan("club_basic", "Basic Club");
        click(findText(tabs, "Change Plan"));
        assertTrue(currentFragment(tabs) instanceof PetWashMemberClubUpdatePlanFragment);
        click(findText(tabs, "Basic Club"));
        // Picking the plan already held keeps Continue disabled, so only a different plan can be
        // submitted.
        assertFalse(findText(tabs, "Continue").isEnabled());
        click(findText(tabs, "Ultimate Club"));
        click(findText(tabs, "Continue"));
        assertTrue(currentFragment(tabs) instanceof PetWashMemberClubUpdateBillingStripeFragment);
        enterCard(tabs);
        click(tabs.findViewById(R.id.button_pet_wash_member_club_register));
        assertEquals(Billing.DECLINED, message(ShadowAlertDialog.getLatestAlertDialog()));
        openDialog().dismiss();

        Billing.paid = true;
        click(tabs.findViewById(R.id.button_pet_wash_member_club_register));
        AlertDialog complete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Complete!", shadowOf(complete).getTitle());
        click(complete.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(currentFragment(tabs) instanceof PetWashMemberClubSummaryFragment);
        assertNotNull(screenText(tabs), findText(tabs, "Ultimate Club"));
        assertEquals(1, PetWashTestState.pets().length());
        assertEquals("club_ultimate", PetWashTestState.pets().optJSONObject(0).optString("planId"));
        // The old subscription is canceled rather than deleted, and the pet keeps a single row
        // whose planId was replaced.
        assertEquals("club_basic canceled, club_ultimate active", subscriptions());
    }

    static class PetWashTestState {
        /**
         * Reads the seeded or stored pet plans for EMAIL, falling back to an empty array so
         * callers can use length() and optJSONObject without null checks.
         */
        static JSONArray pets() {
            JSONArray pets = Store.get().table("petplans").optJSONArray(EMAIL);
            return pets == null ? new JSONArray() : pets;
        }
    }
}
