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

    @After
    public void backToStripe() {
        Constants.PAYMENT_PROCESSOR = Constants.PaymentProcessor.STRIPE;
    }

    /** Starts the app signed in as the seeded user. */
    static TabsActivity startSignedIn() {
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com").put("KEY_USER_FIRST_NAME", "Jordan");
        return (TabsActivity) startApp(true);
    }

    /** Taps Check In with the device's fix at that place (location permission granted). */
    static void checkIn(TabsActivity tabs, double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        click(findText(tabs, "Check In"));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        idle();
        printScreen(tabs);
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? "" : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    static void pressDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    @Test
    public void explore() {
        TabsActivity tabs = startSignedIn();
        click(findText(tabs, "Wash"));
        printScreen(tabs);
        checkIn(tabs, 30.2451, -97.7461);
        click(findText(tabs, "Yes"));
        printScreen(tabs);
        click(findText(tabs, "Tunnel Wash"));
        printScreen(tabs);
        click(findText(tabs, "Yes"));
        printScreen(tabs);
        click(findText(tabs, "Basic Wash"));
        printScreen(tabs);
        click(findText(tabs, "Buy Using Balance"));
        printScreen(tabs);
        System.out.println(dialogText());
        pressDialog(AlertDialog.BUTTON_NEUTRAL);
        printScreen(tabs);
        System.out.println(dialogText());
        System.out.println(WebServiceStandIn.requests());
    }
}
