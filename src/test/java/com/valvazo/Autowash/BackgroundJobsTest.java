package com.valvazo.Autowash;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.ListView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;
import com.valvazo.Autowash.activities.LoadingActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.LoyaltyFragment;
import com.valvazo.Autowash.fragments.MessagesFragment;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.server.WebServiceStandIn;
import com.valvazo.Autowash.utilities.BeaconManagerService;
import com.valvazo.Autowash.utilities.GeofenceTransitionsIntentService;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    /**
     * Stored location "101" is the id the geofence, NFC and beacon requests are expected to carry,
     * and the device also reports Bluetooth LE.
     */
    @Before
    public void returningUserWhoAllowedLocation() throws Exception {
        OnboardingTest.deviceSettingsOn();
        OnboardingTest.clearGeofences();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().put("KEY_LOCATION_ID", "101");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The geofences the location stand-in keeps, by the PendingIntent they were added with. */
    @SuppressWarnings("unchecked")
    static Map<PendingIntent, ?> geofenceMap() throws Exception {
        // This reads a private "geofences" field on whatever object GeofencingApi is, so it only
        // works when that object declares the field; otherwise getDeclaredField throws
        // NoSuchFieldException.
        Field field = LocationServices.GeofencingApi.getClass().getDeclaredField("geofences");
        field.setAccessible(true);
        return (Map<PendingIntent, ?>) field.get(LocationServices.GeofencingApi);
    }

    /** Waits (at most 5 s) for the background geofence set-up to register a fence. */
    static String awaitGeofence() throws Exception {
        // This polls with sleeps rather than idle(), because the set-up registers the fence off
        // the test thread: 200 polls of 25 ms make about 5 s. If nothing appears it still returns
        // whatever geofences() reports, and the caller's assertion fails.
        for (int i = 0; i < 200 && geofenceMap().isEmpty(); i++) Thread.sleep(25);
        return OnboardingTest.geofences();
    }

    /** Runs the started services of that class, as the device would, and returns how many ran. */
    static int runStartedServices(Class<? extends IntentService> type) {
        int count = 0;
        // Each started intent is taken off the queue whether or not it matches, so services of
        // other classes started meanwhile are dropped and a later call will not see them.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                // create() then handleIntent() runs the service's work on the test thread, as the
                // device's worker thread would.
                Robolectric.buildIntentService(type, intent).create().handleIntent();
                count++;
            }
        }
        // Lets the requests the services queued get their answers before the caller reads the
        // Store.
        idle();
        return count;
    }

    static String deviceId() {
        // The holder returns String.valueOf, so a missing id reads as the text "null", not as
        // null.
        return prefs().get("KEY_DEVICE_ID");
    }

    /** The app comes back to the front (onRestart loads content, menu and messages again). */
    static TabsActivity backToFront() {
        // Assumes the last activity started is the TabsActivity; otherwise the cast below throws.
        ActivityController<? extends Activity> tabs = started.get(started.size() - 1);
        tabs.pause().stop().restart().resume();
        idle();
        return (TabsActivity) tabs.get();
    }

    static void scrollToEnd(ListView list) {
        // findText only walks views that exist, and a list only has views for the rows laid out,
        // so selecting the last row brings the lower rows into being.
        list.setSelection(list.getCount() - 1);
        idle();
    }

    static String messagesScreen(TabsActivity tabs) {
        click(findText(tabs, "More"));
        scrollToEnd((ListView) tabs.findViewById(R.id.listview_more));
        click(findText(tabs, "Messages"));
        // Checked before reading the screen, so a wrong tap fails here and not as a missing
        // message text.
        assertTrue(currentFragment(tabs) instanceof MessagesFragment);
        // The newest message is last
        scrollToEnd((ListView) tabs.findViewById(R.id.listview_messages));
        return screenText(tabs);
    }

    @Test
    public void enteringTheGeofenceBringsTheGeoMessage() throws Exception {
        startApp(true);
        String fences = awaitGeofence();
        assertTrue(fences, fences.contains("latitude=30.245, longitude=-97.746, radiusMeters=150.0"));

        // The device enters the fence: it sends the registered PendingIntent with the event
        Intent event = new Intent();
        event.putExtra("com.google.android.gms.location.EXTRA_TRANSITION", Geofence.GEOFENCE_TRANSITION_ENTER);
        event.putExtra("com.google.android.gms.location.EXTRA_GEOFENCE_IDS", new String[]{"30.2450--97.7460-150"});
        event.putExtra("com.google.android.gms.location.EXTRA_TRIGGERING_LOCATION", new Location("fused"));
        // After clearGeofences only this test's fence is in the map. Sending its PendingIntent
        // merely records the started service, so runStartedServices must run it.
        geofenceMap().keySet().iterator().next().send(RuntimeEnvironment.getApplication(), 0, event);
        assertEquals(1, runStartedServices(GeofenceTransitionsIntentService.class));

        // The posted geo-notification carries the stored location from the setup.
        assertEquals("101", Store.get().list("geonotifications").getJSONObject(0).getString("locationid"));
        String screen = messagesScreen(backToFront());
        assertTrue(screen, screen.contains("Welcome to Bright Bay - Riverside! Show this message at the pay station for $2 off any wash today."));
    }

    @Test
    public void enteringABeaconRegionBringsTheBeaconMessage() throws Exception {
        startApp(true);
        // Only at least one start is required here, because started services were not cleared
        // after startApp.
        assertTrue(runStartedServices(BeaconManagerService.class) > 0);
        BeaconManager beacons = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        idle();
        Region region = null;
        // Picks the region whose second identifier is 102; if none matches, the assertion message
        // lists every monitored region.
        for (Region monitored : beacons.getMonitoredRegions()) {
            if ("102".equals(monitored.getId2().toString())) region = monitored;
        }
        assertNotNull(String.valueOf(beacons.getMonitoredRegions()), region);
        assertEquals(3, beacons.getMonitoredRegions().size());

        // The library's scanner sees the beacon and tells the monitor notifiers
        for (MonitorNotifier notifier : new ArrayList<MonitorNotifier>(beacons.getMonitoringNotifiers())) notifier.didEnterRegion(region);
        idle();

        // The posted beacon notification must carry the region's major, 102, and the device id the
        // app stored in preferences.
        JSONObject request = Store.get().list("beaconnotifications").getJSONObject(0);
        assertEquals("102", request.getString("major"));
        assertEquals(deviceId(), request.getString("deviceid"));
        String screen = messagesScreen(backToFront());
        assertTrue(screen, screen.contains("Thanks for stopping by Bright Bay - Riverside! Open the app to earn points on today's wash."));
    }

    @Test
    public void anNfcTextTagIsPostedForTheDeviceAndLocation() throws Exception {
        startApp(true);
        // A text record inside an NDEF_DISCOVERED intent aimed at LoadingActivity, as the system
        // delivers a scanned tag; follow() then runs whatever activities the app starts from it.
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "BAY-101-VACUUM-3"));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        intent.setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        follow(start(LoadingActivity.class, intent));

        assertEquals(1, Store.get().list("nfctags").length());
        JSONObject tag = Store.get().list("nfctags").getJSONObject(0);
        assertEquals("BAY-101-VACUUM-3", tag.getString("nfcid"));
        assertEquals("101", tag.getString("locationid"));
        assertEquals(deviceId(), tag.getString("deviceid"));
    }

    @Test
    public void aPushReachesTheHandlerAndTheLoyaltyScreenRefreshes() throws Exception {
        // Each put commits at once, so the signed-in state is stored before startApp reads it.
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", "jordan.lee@example.com").put("KEY_USER_FIRST_NAME", "Jordan");
        TabsActivity tabs = (TabsActivity) startApp(true);
        openScreen(tabs, "Loyalty", null);
        assertTrue(currentFragment(tabs) instanceof LoyaltyFragment);
        // Clearing the request log leaves only the calls the push causes.
        WebServiceStandIn.requests().clear();

        // OneSignal hands a received push to the handler the app registered at start
        Field field = OneSignal.class.getDeclaredField("notificationReceivedHandler");
        field.setAccessible(true);
        OSNotification notification = new OSNotification();
        notification.isAppInFocus = true;
        notification.payload = new OSNotificationPayload();
        notification.payload.rawPayload = "{\"alert\":\"You earned a stamp!\"}";
        ((OneSignal.NotificationReceivedHandler) field.get(null)).notificationReceived(notification);
        idle();

        String calls = WebServiceStandIn.requests().toString();
        // A stamp-count call with the signed-in email is how the test sees the Loyalty screen
        // reload after the push.
        assertTrue(calls, calls.contains("/ws/mobile/getstampcount.php {\"appid\":\"YOUR_APP_ID\",\"email\":\"jordan.lee@example.com\"}"));
    }

    @Test
    public void afterABootTheGeofenceAndBeaconsAreSetUpAgain() throws Exception {
        startApp(true);
        // The first fence must exist before it is cleared. Clearing the recorded services as well
        // makes the count at the end count only the boot's starts.
        awaitGeofence();
        // The device restarts: its geofences are gone
        geofenceMap().clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Robolectric hands the broadcast to receivers declared for BOOT_COMPLETED.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        String fences = awaitGeofence();
        assertTrue(fences, fences.contains("latitude=30.245, longitude=-97.746, radiusMeters=150.0"));
        // Exactly one beacon service start, all from the boot, because the list was cleared.
        assertEquals(1, runStartedServices(BeaconManagerService.class));
    }
}
