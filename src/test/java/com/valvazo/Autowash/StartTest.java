/*
 * Checks the two ways the app can start: a new install that registers the device and lands on
 * Welcome, and a returning user who lands on the tabs.
 */
package com.valvazo.Autowash;

import android.app.Activity;
import android.widget.ListView;

import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.activities.WelcomeActivity;
import com.valvazo.Autowash.fragments.HomeFragment;
import com.valvazo.Autowash.fragments.MoreFragment;
import com.valvazo.Autowash.server.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallGoesFromLoadingToWelcome() {
        // A new install must call the three setup services listed below before Welcome shows; the
        // joined request log is also the assertion message on failure.
        Activity activity = startApp(false);
        assertTrue(activity instanceof WelcomeActivity);
        String calls = WebServiceStandIn.requests().toString();
        assertTrue(calls, calls.contains("createappuserdevice.php"));
        assertTrue(calls, calls.contains("getappcontent.php"));
        assertTrue(calls, calls.contains("getmenuitems.php"));
        // The stored device id must not be the text "null", so the device registration result was
        // saved.
        assertFalse(prefs().get("KEY_DEVICE_ID").equals("null"));
    }

    @Test
    public void returningUserSeesHomeTheFirstMenuItemsAndMore() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        assertTrue(currentFragment(tabs) instanceof HomeFragment);
        String screen = screenText(tabs);
        // The five bottom tabs: the first three menu items sit between Home and More.
        for (String tab : new String[]{"Home", "Wash", "Unlimited Club", "Rewards", "More"}) {
            assertNotNull(screen, findText(tabs, tab));
        }
        click(findText(tabs, "More"));
        assertTrue(currentFragment(tabs) instanceof MoreFragment);
        // The menu items past the first three are listed on More
        String more = screenText(tabs);
        // Matching the indented line with its newline checks whole list entries, so a longer label
        // containing these words would not pass.
        assertTrue(more, more.contains("    Locations\n") && more.contains("    Deals\n"));
    }
}
