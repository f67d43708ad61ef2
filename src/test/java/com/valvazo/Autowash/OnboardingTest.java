/*
 * Walks a new install through onboarding on Robolectric: the launcher start, welcome, phone entry
 * and SMS code check, the favorite location list and the location permission screen, ending on the
 * tabs. Each step finds a view by its visible text, clicks it and follows the activity it opens,
 * so the tests read as a user's taps. The results are checked in several places: the saved
 * preferences, the server store's device and smscodes records, the fences kept by
 * LocationServices.GeofencingApi and the services the application started. startNewInstall edits
 * the store's appcontent before launching, so one test can switch off SMS verification, skip the
 * permission screen or offer a single location. The fence map belongs to the static GeofencingApi
 * object, so the tests that read it clear it first.
 */
package com.valvazo.Autowash;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.LocationServices;
import com.valvazo.Autowash.activities.FavoriteLocationActivity;
import com.valvazo.Autowash.activities.LoadingActivity;
import com.valvazo.Autowash.activities.LocationRequestActivity;
import com.valvazo.Autowash.activities.PhoneNumberCountryCodesActivity;
import com.valvazo.Autowash.activities.PhoneNumberEntryActivity;
import com.valvazo.Autowash.activities.PhoneNumberVerifyActivity;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.utilities.BeaconManagerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Map;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric supplies activities, dialogs, settings, permissions and the location and Bluetooth
 * shadows without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /** Taps the view showing that text and follows the activity it opens. */
    static Activity tap(Activity activity, String text) {
        TextView view = (TextView) findText(activity, text);
        // If the view is missing, the failure message lists the screen's text, so it shows what
        // was visible instead.
        assertNotNull(text + " in " + screenText(activity), view);
        click(view);
        // The result can be the same activity when the tap opens nothing new. Yes on the
        // permission screen is one case: it asks for the permission in place.
        return follow(activity);
    }

    /** Types the number, taps Next, and types the code the SMS carries (kept by the stand-in). */
    static Activity verifyPhone(Activity entry, String digits, String phoneKey) throws Exception {
        type((EditText) entry.findViewById(R.id.input_phone_number), digits);
        Activity verify = tap(entry, "Next");
        // Checking the screen here makes a refused number fail at this step, with the screen text
        // as the message, rather than later at the code lookup.
        assertTrue(screenText(verify), verify instanceof PhoneNumberVerifyActivity);
        // The code is read only after Next, because that is when it is sent; getJSONObject throws
        // JSONException for a number with no entry.
        type((EditText) verify.findViewById(R.id.input_phone_number_verification_code), smsCode(phoneKey));
        return tap(verify, "Verify");
    }

    /**
     * The key must be the full international number. For example, typing 5125550199 on the default
     * +1 entry stores its code under +15125550199.
     */
    static String smsCode(String phoneKey) throws Exception {
        return Store.get().table("smscodes").getJSONObject(phoneKey).getString("code");
    }

    /**
     * Fails if no alert dialog was shown or the latest one is already dismissed. String.valueOf
     * turns a null message into "null" instead of throwing.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A new install whose content the stand-in serves with these styles and locations. */
    static Activity startNewInstall(String styles, String locations) throws Exception {
        // The reset comes before appcontent is read and edited, so the edits below are not lost to
        // it.
        resetServer();
        JSONObject content = Store.get().table("appcontent");
        // The given keys are merged over the existing styles, so a caller names only the flags it
        // changes, e.g. includeSmsVerification set to N.
        Store.deepMerge(content.getJSONObject("styles"), new JSONObject(styles));
        // null keeps the existing locations; otherwise the whole list is replaced, as the
        // single-location tests do with location 101 alone.
        if (locations != null) content.put("locations", new JSONArray(locations));
        // This is a launcher intent aimed explicitly at LoadingActivity, as the home screen sends
        // it, and follow then moves past the loading screen to wherever it routes.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        return follow(start(LoadingActivity.class, intent));
    }

    /** The geofences the location stand-in keeps, as text. */
    static String geofences() throws Exception {
        // The fences sit in a private field named geofences, so reflection is used to read it. The
        // map's toString is the text the tests search, for example "{}" when empty.
        Field field = LocationServices.GeofencingApi.getClass().getDeclaredField("geofences");
        field.setAccessible(true);
        return String.valueOf(field.get(LocationServices.GeofencingApi));
    }

    /**
     * The map is emptied in place. Because it belongs to the static GeofencingApi object, it
     * outlives a single test unless cleared.
     */
    static void clearGeofences() throws Exception {
        Field field = LocationServices.GeofencingApi.getClass().getDeclaredField("geofences");
        field.setAccessible(true);
        ((Map<?, ?>) field.get(LocationServices.GeofencingApi)).clear();
    }

    /** Location services on in high accuracy mode and Bluetooth on, as a device may have them. */
    static void deviceSettingsOn() {
        // Sets the secure location mode to high accuracy, so code that reads the mode sees
        // location on.
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The device's permission dialog, answered. */
    static Activity answerPermission(Activity activity, boolean grant) {
        // The first permission of the last request must be fine location; any other request fails
        // here before an answer is given.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting on the application keeps later permission checks consistent with the result
        // passed below; a denial leaves it ungranted.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The activity's own request code is passed back so the activity can match the answer to
        // its request.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return follow(activity);
    }

    @Test
    public void newInstallIsGuidedToTheTabsAndTheNextStartOpensThemDirectly() throws Exception {
        Activity entry = tap(startApp(false), "Get Started");
        assertTrue(entry instanceof PhoneNumberEntryActivity);
        // The digits carry no country code, and the entry screen's default +1 is prefixed, which
        // gives the key +15125550199.
        Activity favorite = verifyPhone(entry, "5125550199", "+15125550199");
        assertTrue(screenText(favorite), favorite instanceof FavoriteLocationActivity);
        click(findText(favorite, "Bright Bay - Riverside"));
        Activity request = tap(favorite, "Continue");
        assertTrue(request instanceof LocationRequestActivity);
        Activity tabs = tap(request, "No");
        assertTrue(tabs instanceof TabsActivity);
        assertEquals("true", prefs().get("KEY_USER_COMPLETED_ONBOARDING"));
        // Each screen started once: the covered LoadingActivity is stopped, so later answers don't route again
        StringBuilder screens = new StringBuilder();
        // started holds a controller for every activity launched in this test, in launch order.
        for (ActivityController<? extends Activity> controller : started) screens.append(controller.get().getClass().getSimpleName()).append(' ');
        assertEquals("LoadingActivity WelcomeActivity PhoneNumberEntryActivity PhoneNumberVerifyActivity FavoriteLocationActivity LocationRequestActivity TabsActivity ", screens.toString());
        // Nothing is queued after the tabs, so onboarding does not start a further screen.
        assertNull(shadowOf(tabs).getNextStartedActivity());

        // With onboarding recorded as complete, a second launch lands on the tabs directly.
        assertTrue(startApp(false) instanceof TabsActivity);
    }

    @Test
    public void countryListSetsCodeAndLengthAndTheSmsCodeIsChecked() throws Exception {
        Activity entry = tap(startApp(false), "Get Started");
        Activity countries = tap(entry, "+1");
        assertTrue(countries instanceof PhoneNumberCountryCodesActivity);
        // Picking a country returns to the entry screen, now showing that country's dialing code.
        entry = tap(countries, "Ireland");
        assertNotNull(screenText(entry), findText(entry, "+353"));

        // An Irish number has 9 digits: 10 are refused before anything is sent
        type((EditText) entry.findViewById(R.id.input_phone_number), "8712345678");
        click(findText(entry, "Next"));
        assertEquals("Please double check the length of your phone number before clicking Next.", dialogMessage());
        // The smscodes table is still empty, so the refused number sent nothing.
        assertEquals(0, Store.get().table("smscodes").length());

        type((EditText) entry.findViewById(R.id.input_phone_number), "871234567");
        Activity verify = tap(entry, "Next");
        assertTrue(verify instanceof PhoneNumberVerifyActivity);
        String code = smsCode("+353871234567");
        EditText codeField = (EditText) verify.findViewById(R.id.input_phone_number_verification_code);
        // The first five characters are kept and the sixth is raised by one, with 9 wrapping to 0.
        // For example, 482913 becomes 482914 and 482919 becomes 482910, so the typed code always
        // differs from the sent one.
        type(codeField, code.substring(0, 5) + (code.charAt(5) == '9' ? '0' : (char) (code.charAt(5) + 1)));
        click(findText(verify, "Verify"));
        assertEquals("That code doesn't match the one we sent you. Please check the text message and try again.", dialogMessage());
        // peek leaves the queue untouched; null means the wrong code opened no screen.
        assertNull(shadowOf(verify).peekNextStartedActivity());

        type(codeField, code);
        assertTrue(tap(verify, "Verify") instanceof FavoriteLocationActivity);
        assertEquals("+353871234567", prefs().get("KEY_USER_PHONE_NUMBER"));
        // The verified number is saved in the preferences and also on the device's record in the
        // store.
        assertEquals("+353871234567", Store.get().device(prefs().get("KEY_DEVICE_ID")).getString("phone"));
    }

    @Test
    public void aNumberTypedWithDashesIsSentAndVerified() throws Exception {
        Activity entry = tap(startApp(false), "Get Started");
        // The dashes do not reach the stored key: the code is found and accepted under
        // +15125550199.
        assertTrue(verifyPhone(entry, "512-555-0199", "+15125550199") instanceof FavoriteLocationActivity);
        assertEquals("+15125550199", prefs().get("KEY_USER_PHONE_NUMBER"));
    }

    @Test
    public void favoriteLocationIsListedByDistanceStoredSavedAndReloaded() throws Exception {
        deviceSettingsOn();
        Activity favorite = verifyPhone(tap(startApp(false), "Get Started"), "5125550199", "+15125550199");
        // "Find the Closest Location?" Yes, the device grants, and a fix near North Lamar arrives
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work queued by the click run before the permission request is inspected.
        idle();
        answerPermission(favorite, true);
        // The fix is placed so that North Lamar is 0.2 miles away, as asserted below.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.3560);
        here.setLongitude(-97.7010);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        String screen = screenText(favorite);
        // Rows are ordered by distance, so the nearest location comes first, right under the
        // Continue button.
        assertTrue(screen, screen.startsWith("[FavoriteLocationActivity]\n    [Continue]\n    Bright Bay - North Lamar"));
        assertNotNull(screen, findText(favorite, "0.2 Miles"));

        click(findText(favorite, "Bright Bay - North Lamar"));
        Activity next = tap(favorite, "Continue");
        assertTrue(next instanceof LocationRequestActivity);
        // Choosing North Lamar stores id 102 locally and on the device record.
        assertEquals("102", prefs().get("KEY_LOCATION_ID"));
        assertEquals("102", Store.get().device(prefs().get("KEY_DEVICE_ID")).getString("locationid"));
        // The content and messages now are North Lamar's
        assertEquals("30.3540", AppManager.getInstance().appContent.getJSONObject("geofence").getString("latitude"));
        assertTrue(AppManager.getInstance().pushNotificationHistory.toString().contains("North Lamar closes at 5pm"));
    }

    @Test
    public void grantingLocationSetsUpGeofenceAndBeaconsAndRefusingCarriesOn() throws Exception {
        deviceSettingsOn();
        clearGeofences();
        Activity favorite = verifyPhone(tap(startApp(false), "Get Started"), "5125550199", "+15125550199");
        click(findText(favorite, "Bright Bay - Riverside"));
        Activity request = tap(favorite, "Continue");
        // Services started during earlier steps are dropped, so the next started service read
        // below is the one that follows the grant.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // Yes requests the permission without leaving the screen, so the same activity comes back.
        request = tap(request, "Yes");
        Activity tabs = answerPermission(request, true);
        assertTrue(tabs instanceof TabsActivity);
        assertEquals("true", prefs().get("KEY_USER_COMPLETED_ONBOARDING"));
        // Riverside's fence, with its centre and a 150 m radius, as the fence object prints them.
        assertTrue(geofences(), geofences().contains("latitude=30.245, longitude=-97.746, radiusMeters=150.0"));
        assertEquals(BeaconManagerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refusingLocationStillFinishesOnboardingWithoutGeofence() throws Exception {
        // Clearing here keeps the "{}" check below free of fences added by other tests.
        clearGeofences();
        Activity favorite = verifyPhone(tap(startApp(false), "Get Started"), "5125550199", "+15125550199");
        click(findText(favorite, "Bright Bay - Riverside"));
        Activity request = tap(tap(favorite, "Continue"), "Yes");
        // A denial still finishes onboarding and opens the tabs.
        assertTrue(answerPermission(request, false) instanceof TabsActivity);
        assertEquals("true", prefs().get("KEY_USER_COMPLETED_ONBOARDING"));
        assertEquals("{}", geofences());
    }

    @Test
    public void withoutSmsVerificationWelcomeGoesToTheLocations() throws Exception {
        // With SMS verification off, Get Started skips the phone screens and goes straight to the
        // locations.
        Activity next = tap(startNewInstall("{\"includeSmsVerification\":\"N\"}", null), "Get Started");
        assertTrue(screenText(next), next instanceof FavoriteLocationActivity);
    }

    @Test
    public void oneLocationAndSkippedPermissionGoStraightToTheTabs() throws Exception {
        // The list holds only the store's location 101.
        String oneLocation = "[" + Store.get().location("101") + "]";
        Activity next = tap(startNewInstall("{\"includeSmsVerification\":\"N\",\"skipLocationPermissionView\":\"Y\"}", oneLocation), "Get Started");
        assertTrue(screenText(next), next instanceof TabsActivity);
        assertEquals("true", prefs().get("KEY_USER_COMPLETED_ONBOARDING"));
        // The one location is chosen for the user
        assertEquals("101", prefs().get("KEY_LOCATION_ID"));
    }

    @Test
    public void oneLocationAfterTheSmsCodeGoesToThePermissionScreen() throws Exception {
        String oneLocation = "[" + Store.get().location("101") + "]";
        // "{}" changes no style, so SMS verification stays on. With one location, the favorite
        // screen is skipped after the code is checked.
        Activity entry = tap(startNewInstall("{}", oneLocation), "Get Started");
        assertTrue(verifyPhone(entry, "5125550199", "+15125550199") instanceof LocationRequestActivity);
    }
}
