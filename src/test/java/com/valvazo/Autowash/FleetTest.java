/*
 * Robolectric tests of the Fleet Accounts flow reached from the More tab: whether the driver
 * belongs to account FL-100, the distance check at check-in, the wash code issued for a tunnel
 * program, and a vacuum program charged to the account. Each test drives the UI through the
 * AppLauncher helpers and then reads the Store tables to see what the flow wrote. The tests edit
 * the object fleet() returns and expect the app to see the change on its next read. openFleet and
 * toTunnelPrograms build on each other: the second adds a check-in that passes, the Yes tap and
 * the Tunnel Wash row.
 */
package com.valvazo.Autowash;

import android.app.AlertDialog;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.CarWashFleetCheckInFragment;
import com.valvazo.Autowash.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.valvazo.Autowash.AppLauncher.*;
import static com.valvazo.Autowash.BuyWashTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FleetTest {

    /**
     * optJSONObject returns null rather than throwing when FL-100 is absent, so any caller that
     * chains a call off the result would then throw NullPointerException.
     */
    static JSONObject fleet() {
        return Store.get().table("fleetaccounts").optJSONObject("FL-100");
    }

    /** Opens Fleet Accounts from More as the seeded driver. */
    static TabsActivity openFleet() {
        TabsActivity tabs = startSignedIn();
        click(findText(tabs, "More"));
        clickRow(tabs, "Fleet Accounts");
        return tabs;
    }

    /** Checks in at Riverside and opens the Tunnel Wash programs with that restrictions answer. */
    static TabsActivity toTunnelPrograms(String hasAccessories) {
        TabsActivity tabs = openFleet();
        // These coordinates pass the distance check, while 30.4000, -97.7000, about 0.155 degrees
        // or roughly 17 km further north, gets the not-close-enough alert in the other tests.
        checkIn(tabs, 30.2451, -97.7461);
        click(findText(tabs, "Yes"));
        clickRow(tabs, "Tunnel Wash");
        // The Yes tapped earlier comes before the program list, while hasAccessories is the answer
        // tapped after Tunnel Wash, and it decides which programs are listed.
        click(findText(tabs, hasAccessories));
        return tabs;
    }

    @Test
    public void onlyADriverTheBusinessAddedGoesOnToCheckIn() {
        TabsActivity tabs = startSignedIn();
        fleet().remove("drivers");
        // The drivers list is removed before this refetch with the menu-refresh source, so the app
        // reads the account without the driver; idle then runs the queued main-looper work.
        tabs.getAppContent("com.valvazo.Autowash.SOURCE_MENU_REFRESH");
        idle();
        click(findText(tabs, "More"));
        clickRow(tabs, "Fleet Accounts");
        // Without a drivers entry the title still shows but the Check In button must not, so a
        // driver not on the account cannot go further.
        assertNotNull(screenText(tabs), findText(tabs, "Fleet Accounts"));
        assertNull(findText(tabs, "Check In"));

        // The business adds the driver; the screen refreshes the content when opened again.
        Store.put(fleet(), "drivers", new JSONArray().put("jordan.lee@example.com"));
        click(findText(tabs, "More"));
        clickRow(tabs, "Fleet Accounts");
        assertTrue(currentFragment(tabs) instanceof CarWashFleetCheckInFragment);
        assertNotNull(findText(tabs, "Check In"));
    }

    @Test
    public void checkInTooFarAwayShowsTheCodesMessage() {
        TabsActivity tabs = openFleet();
        checkIn(tabs, 30.4000, -97.7000);
        // startsWith matches only the opening of the alert text, so any wording after that
        // sentence can change without breaking the test.
        assertTrue(dialogText(), dialogText().startsWith("Sorry!: It looks like you are not close enough to the wash."));
    }

    @Test
    public void restrictedVehicleGetsAFleetCodeChargedToTheAccountUntilFinished() {
        // Answering Yes narrows the list: Basic Wash is still offered and Ultimate Wash is gone.
        TabsActivity tabs = toTunnelPrograms("Yes");
        // The restrictions answer reaches the program list.
        assertNotNull(screenText(tabs), findText(tabs, "Basic Wash"));
        assertNull(findText(tabs, "Ultimate Wash"));
        clickRow(tabs, "Deluxe Wash");
        printScreen(tabs);

        // The code saved in preferences must also exist in the washcodes table, typed fleet and
        // tied to FL-100, and it must be shown on screen.
        String code = prefs().get("KEY_WASH_CODE_FLEET");
        JSONObject kept = Store.get().table("washcodes").optJSONObject(code);
        assertEquals("fleet", kept.optString("type"));
        assertEquals("FL-100", kept.optString("fleetId"));
        assertNotNull(findText(tabs, code));
        // Deluxe Wash posts a 14.00 charge as the first entry of the account's charges; only the
        // last usage entry is read, so earlier entries in that list don't affect the check.
        assertEquals("14.00", fleet().optJSONArray("charges").optJSONObject(0).optString("amount"));
        JSONObject usage = Store.get().list("usage").optJSONObject(Store.get().list("usage").length() - 1);
        assertEquals("fleet", usage.optString("type"));
        assertEquals("Deluxe Wash", usage.optString("program"));
        // A window brightness of 1.0 is the maximum, and it is expected while the code is on
        // screen.
        assertEquals(1.0f, tabs.getWindow().getAttributes().screenBrightness, 0.001);

        // Reopening before Finished shows the same code; Finished clears it.
        click(findText(tabs, "More"));
        clickRow(tabs, "Fleet Accounts");
        assertNotNull(screenText(tabs), findText(tabs, code));
        click(findText(tabs, "Finished"));
        // Finished asks for confirmation, and only after the positive button is the saved code
        // emptied and the check-in screen shown again.
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", prefs().get("KEY_WASH_CODE_FLEET"));
        assertTrue(currentFragment(tabs) instanceof CarWashFleetCheckInFragment);
    }

    @Test
    public void aDriverRemovedFromTheAccountGetsTheCodesErrorAlert() {
        TabsActivity tabs = toTunnelPrograms("No");
        // The driver is removed after the program list is open, so the membership check has to
        // happen when the program is picked; the table must then hold no wash code.
        fleet().remove("drivers");
        clickRow(tabs, "Basic Wash");
        assertTrue(dialogText(), dialogText().startsWith("Oops!: Your e-mail address is not on an active fleet account."));
        assertEquals(0, Store.get().table("washcodes").length());
    }

    @Test
    public void nayaxProgramStartsTheMachineChargedToTheFleetAccount() {
        TabsActivity tabs = openFleet();
        checkIn(tabs, 30.2451, -97.7461);
        click(findText(tabs, "Yes"));
        clickRow(tabs, "Vacuum Station");
        click(findText(tabs, "Activate"));
        // Activate starts the sale, and waitFor gives the flow time until the Close text appears.
        waitFor(tabs, "Close", 8);
        printScreen(tabs);
        // The first nayaxsales record must be of kind notifyfleet for FL-100. Its transactionId,
        // with email, program and amount, is compared to the account's first charge as one joined
        // string, so a mismatch shows every field at once.
        JSONObject sale = Store.get().list("nayaxsales").optJSONObject(0);
        assertEquals("notifyfleet", sale.optString("kind"));
        assertEquals("FL-100", sale.optString("fleetId"));
        JSONObject charge = fleet().optJSONArray("charges").optJSONObject(0);
        assertEquals(sale.optString("transactionId") + " jordan.lee@example.com vacuum 3.00", charge.optString("transactionId") + " "
                + charge.optString("email") + " " + charge.optString("programId") + " " + charge.optString("amount"));
        // The general charges list stays empty because the fleet account bears the cost.
        assertEquals(0, Store.get().list("charges").length());
        click(inDialog("Close"));
        assertTrue(currentFragment(tabs) instanceof CarWashFleetCheckInFragment);
    }

    @Test
    public void aLocationWithoutCoordinatesIsSkippedAtCheckIn() throws Exception {
        TabsActivity tabs = startSignedIn();
        // The appended location has an id, a name and comingSoon but no coordinates. Checking in
        // far away must still give the normal too-far alert, which shows the entry is passed over.
        Store.get().table("appcontent").getJSONArray("locations").put(new JSONObject()
                .put("locationId", "105").put("locationName", "Bright Bay - Mobile Detail").put("comingSoon", "N"));
        tabs.getAppContent("com.valvazo.Autowash.SOURCE_MENU_REFRESH");
        idle();
        click(findText(tabs, "More"));
        clickRow(tabs, "Fleet Accounts");
        checkIn(tabs, 30.4000, -97.7000);
        assertTrue(dialogText(), dialogText().startsWith("Sorry!: It looks like you are not close enough to the wash."));
    }
}
