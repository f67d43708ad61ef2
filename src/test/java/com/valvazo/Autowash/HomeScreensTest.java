/*
 * Drives the app's tab screens under Robolectric with taps, lifecycle restarts and simulated
 * location fixes, and checks the home layout chosen per location, the carousel, the More menu's
 * destinations, the locations list and map, contact actions, preferred-location changes and
 * messages. Each test starts the app through startApp, puts preferences in place first when it
 * needs a signed-in user or a given location, and may edit the Store's tables afterwards, then
 * calls returnToApp before looking at the screens again. The helpers reach list rows through their
 * adapters, read the map fragment's private fields by reflection, and hold back one HTTP request
 * until another's answer is handled, using Volley's request events. Each action is followed by
 * idle() so that work posted to the main looper has run before anything is asserted.
 */
package com.valvazo.Autowash;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.valvazo.Autowash.activities.TabsActivity;
import com.valvazo.Autowash.fragments.*;
import com.valvazo.Autowash.server.Store;
import com.valvazo.Autowash.utilities.AppManager;
import com.valvazo.Autowash.server.WebServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.valvazo.Autowash.AppLauncher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * Email of the seeded member; the Store's accounts, stamps and points are keyed by it.
     */
    static final String JORDAN = "jordan.lee@example.com";

    /**
     * Preferences as sign-in leaves them; call this before startApp so the first screens are built
     * for a signed-in user.
     */
    static void signedIn() {
        prefs().put("KEY_USER_LOGGED_IN", true).put("KEY_USER_EMAIL_ADDRESS", JORDAN).put("KEY_USER_FIRST_NAME", "Jordan");
    }

    /** Taps the More tab, then the row with that title (scrolled to, as a finger would). */
    static Fragment tapMoreRow(TabsActivity tabs, String title) {
        // The rows are built by the adapter rather than read from the laid-out children, so a row
        // below the visible part of the list is still found; the position is passed as both
        // position and id.
        click(findText(tabs, "More"));
        ListView list = tabs.findViewById(R.id.listview_more);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, title) != null) {
                list.performItemClick(row, i, i);
                idle();
                return currentFragment(tabs);
            }
        }
        // The failure message includes the whole screen's text, so a renamed row shows up in the
        // test output.
        throw new AssertionError("No More row " + title + "\n" + screenText(tabs));
    }

    /** The user leaves the app and comes back to it. */
    static void returnToApp(Activity activity) {
        // Only the controller that created this activity is cycled, through pause, stop, restart,
        // start and resume in the order the platform uses when the user leaves and comes back.
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) controller.pause().stop().restart().start().resume();
        }
        idle();
    }

    /** A list's row as its adapter builds it (rows past the screen's end included). */
    static View row(ListView list, int position) {
        // A fresh view with no recycled view passed in, so its text matches the adapter's data at
        // this position whether or not the row is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertText(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage();
    }

    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    static Object field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** The GoogleMap the maps stand-in gave the screen's map fragment. */
    static Object map(Fragment screen) throws Exception {
        // The map fragment sits in the screen's child fragment manager under the map container id;
        // its googleMap field holds the object whose markers and camera the tests print.
        return field(screen.getChildFragmentManager().findFragmentById(R.id.google_map_container), "googleMap");
    }

    /** The home carousel shows an image and moves to another one 3 s later. */
    static void assertCarouselRotates(TabsActivity tabs) throws Exception {
        ImageSwitcher carousel = tabs.findViewById(R.id.img_carousel_images);
        Object first = ((ImageView) carousel.getCurrentView()).getDrawable();
        assertNotNull(first);
        // Real time has to pass because the carousel moves on after 3 s; the extra 300 ms leaves
        // room before idle() runs what came due.
        Thread.sleep(3300);
        idle();
        // The drawables are compared by identity, so the check passes only when a different
        // drawable object is shown.
        assertNotSame(first, ((ImageView) carousel.getCurrentView()).getDrawable());
    }

    @Test
    public void homeShowsNameSloganAndRotatingCarousel() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        assertTrue(currentFragment(tabs) instanceof HomeFragment);
        assertNotNull(findText(tabs, "Bright Bay Car Wash"));
        assertNotNull(findText(tabs, "A spotless car in three minutes"));
        assertCarouselRotates(tabs);
    }

    @Test
    public void carouselShowsAndRotatesWhenOneOfItsImagesIsGone() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        // A fourth carousel entry whose image URL the server does not answer, which makes the
        // image loader fail for that entry.
        Store.get().table("appcontent").getJSONArray("carouselImages").put(new JSONObject()
                .put("carouselId", "home").put("imageUrl", "https://www.carwash-service.example/gone/carousel-4.png"));
        // Coming back to the app is what makes the screen pick up the carousel list that was just
        // changed.
        returnToApp(tabs);
        click(findText(tabs, "Home"));
        // The image loader's own answer for the missing image (with its retries) comes later
        Thread.sleep(3000);
        idle();
        assertCarouselRotates(tabs);
    }

    @Test
    public void northLamarHomeIsTheDashboardWithQuickLinks() {
        signedIn();
        prefs().put("KEY_LOCATION_ID", "102");
        TabsActivity tabs = (TabsActivity) startApp(true);
        // The screen text is the failure message, so a wrong home screen shows what was actually
        // displayed.
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof HomeDashboardFragment);
        assertNotNull(findText(tabs, "Welcome, Jordan!"));
        assertNotNull(findText(tabs, "$25.00"));
        assertNotNull(findText(tabs, "120"));
        assertNotNull(findText(tabs, "Reward Points"));
        // Four quick links in two rows; the first opens the wash screen
        ViewGroup grid = tabs.findViewById(R.id.container_quick_links);
        // The four links are laid out as two row containers, which is why the first link is the
        // first child of the first row.
        assertEquals(2, grid.getChildCount());
        click(((ViewGroup) grid.getChildAt(0)).getChildAt(0));
        assertTrue(currentFragment(tabs) instanceof CarWashServicesFragment);
    }

    @Test
    public void roundRockHomeIsFullScreenQuickLinksWithMore() {
        prefs().put("KEY_LOCATION_ID", "103");
        TabsActivity tabs = (TabsActivity) startApp(true);
        assertTrue(currentFragment(tabs) instanceof HomeQuickLinksFullScreenFragment);
        // This home takes the whole screen, so the bottom tabs are hidden until the user leaves it
        // through More, as the last assertion checks.
        assertEquals(View.GONE, tabs.findViewById(R.id.bottom_tabs_container).getVisibility());
        assertNotNull(findText(tabs, "Bright Bay Car Wash"));
        ListView links = tabs.findViewById(R.id.listview_quick_links);
        String[] expected = {"Buy a Wash", "Unlimited Club", "My Rewards", "Wash Wallet"};
        assertEquals(expected.length, links.getAdapter().getCount());
        for (int i = 0; i < expected.length; i++) assertNotNull(findText(row(links, i), expected[i]));
        click(findText(tabs, "More"));
        assertTrue(currentFragment(tabs) instanceof MoreFragment);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.bottom_tabs_container).getVisibility());
    }

    @Test
    public void anActiveFreeRewardIsAnnouncedOnHome() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        // Nothing is announced at first because the seeded free reward is not active.
        assertNull(openDialog());
        // Turns the reward on in the server's content; only returning to the app and opening Home
        // shows the alert, and its message quotes this title.
        Store.get().table("appcontent").getJSONObject("freereward").put("active", "Y").put("title", "Free Basic Wash");
        returnToApp(tabs);
        click(findText(tabs, "Home"));
        assertEquals("Your Free Reward Is Waiting! | Are you ready to redeem your Free Basic Wash?\n\n"
                + "Just click on the \"Stamp Card\" menu button for your instructions.", alertText(alert()));
    }

    @Test
    public void moreOpensFeaturesRatesAndShares() {
        signedIn();
        TabsActivity tabs = (TabsActivity) startApp(true);
        assertTrue(tapMoreRow(tabs, "Deals") instanceof DealsFragment);
        assertTrue(tapMoreRow(tabs, "Locations") instanceof LocationsFragment);
        assertTrue(tapMoreRow(tabs, "Usage History") instanceof CarWashUsageFragment);
        assertTrue(tapMoreRow(tabs, "Messages") instanceof MessagesFragment);
        assertTrue(tapMoreRow(tabs, "Settings") instanceof SettingsFragment);

        tapMoreRow(tabs, "Rate This App");
        AlertDialog rate = alert();
        assertEquals("Enjoying Bright Bay Car Wash?", shadowOf(rate).getTitle());
        // The positive button opens the store listing for this package.
        press(rate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.valvazo.Autowash", nextStarted(tabs).getDataString());

        tapMoreRow(tabs, "Tell a Friend");
        // The share action starts a chooser, and the send intent itself is carried in its
        // EXTRA_INTENT.
        Intent share = nextStarted(tabs).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Bright Bay Car Wash App", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://apps.apple.com/us/app/bright-bay-car-wash/id1000000001"));
    }

    @Test
    public void aboutShowsTheContentsAboutPage() {
        TabsActivity tabs = (TabsActivity) startApp(true);
        assertTrue(tapMoreRow(tabs, "About Us") instanceof AboutFragment);
        assertNotNull(findText(tabs, "About Bright Bay Car Wash"));
        // The body shown must equal the about body currently in the Store's content, so editing
        // the seed data does not break the test.
        assertNotNull(screenText(tabs), findText(tabs, Store.get().table("appcontent").optJSONObject("about").optString("body")));
    }

    @Test
    public void locationsAreSortedByDistanceAndComingSoonIsNotTappable() {
        // The location permission and high-accuracy mode are both needed before the locations
        // screen asks for a fix; the fix is then simulated at 30.5, -97.68.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Locations");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.5000);
        here.setLongitude(-97.6800);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        ListView list = tabs.findViewById(R.id.listview_locations);
        // Nearest first from that fix: the first row is 0.8 miles away, and the Coming Soon
        // location comes second.
        String[] expected = {"Bright Bay - Round Rock", "Bright Bay - Cedar Park", "Bright Bay - North Lamar", "Bright Bay - Riverside"};
        for (int i = 0; i < expected.length; i++) {
            assertNotNull(screenText(tabs), findText(row(list, i), expected[i]));
        }
        assertNotNull(findText(row(list, 0), "0.8 Miles"));
        assertNotNull(findText(row(list, 1), "Coming Soon"));
        // A Coming Soon row gets no click listener, so tapping it opens nothing; the third row
        // opens its Contact screen.
        assertFalse(row(list, 1).hasOnClickListeners());
        click(row(list, 2));
        assertTrue(currentFragment(tabs) instanceof ContactFragment);
        assertNotNull(findText(tabs, "8800 N Lamar Blvd, Austin, TX 78753"));
    }

    @Test
    public void withOneLocationLocationsOpensContact() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        prefs().put("KEY_LOCATION_ID", "101");
        JSONArray locations = Store.get().table("appcontent").getJSONArray("locations");
        // Removing from the end down to index 1 keeps the indices still to be visited valid and
        // leaves only the first location.
        for (int i = locations.length() - 1; i > 0; i--) locations.remove(i);
        returnToApp(tabs);
        // With a single location, the Locations row goes straight to that location's Contact
        // screen, and the preferred-location button is hidden.
        assertTrue(tapMoreRow(tabs, "Locations") instanceof ContactFragment);
        assertNotNull(findText(tabs, "1200 Riverside Dr, Austin, TX 78704"));
        assertEquals(View.GONE, tabs.findViewById(R.id.button_make_preferred_location).getVisibility());
    }

    /** Taps the view while the request to {@code then} is sent only once the app has handled {@code first}'s answer. */
    static void clickAnswering(View view, String first, String then) {
        // Released once the first URL's answer has been handled; until then, the request to the
        // second URL waits.
        CountDownLatch firstAnswered = new CountDownLatch(1);
        RequestQueue.RequestEventListener order = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains(then)) {
                // When the matching request is queued, its retry policy is swapped for one whose
                // timeout getter blocks. Volley reads that timeout on its network thread as it
                // sends, so sending is held back while the main thread keeps running.
                request.setRetryPolicy(new DefaultRetryPolicy() {
                    @Override
                    public int getCurrentTimeout() {
                        try {
                            // The wait is bounded to 10 s, so the request still goes out if the
                            // first answer never arrives.
                            firstAnswered.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that await cleared, so the network
                            // thread can still see it.
                            Thread.currentThread().interrupt();
                        }
                        return super.getCurrentTimeout();
                    }
                });
            }
            // Sent 100 ms after the app has handled the first answer, its screen already rebuilt
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().contains(first)) new Handler(Looper.getMainLooper()).postDelayed(firstAnswered::countDown, 100);
        };
        AppManager.getInstance().httpRequestQueue.addRequestEventListener(order);
        click(view);
        // The listener is removed right after the tap, so requests made by later actions are not
        // delayed.
        AppManager.getInstance().httpRequestQueue.removeRequestEventListener(order);
    }

    @Test
    public void contactShowsALocationAndMakesItPreferred() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Locations");
        ListView list = tabs.findViewById(R.id.listview_locations);
        click(findText(list, "Bright Bay - North Lamar"));
        Fragment contact = currentFragment(tabs);
        assertTrue(contact instanceof ContactFragment);
        // The map's marker list printed as text: a single marker titled with the app name at the
        // location's coordinates.
        assertEquals("[Marker[title=Bright Bay Car Wash, position=lat/lng: (30.354,-97.7)]]", field(map(contact), "markers").toString());
        assertTrue(field(map(contact), "camera").toString().contains("lat/lng: (30.354,-97.7)"));
        assertNotNull(findText(tabs, "Mon-Sun 7am-9pm"));

        click(findText(tabs, "8800 N Lamar Blvd, Austin, TX 78753"));
        // The address opens a maps query whose q parameter is the URL-encoded address, with spaces
        // as + and the comma as %2C.
        assertEquals("http://maps.google.com/?q=8800+N+Lamar+Blvd%2C+Austin%2C+TX+78753", nextStarted(tabs).getDataString());
        click(findText(tabs, "(512) 555-0120"));
        Intent dial = nextStarted(tabs);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:(512) 555-0120", dial.getDataString());
        click(findText(tabs, "northlamar@carwash-service.example"));
        // The email action also goes through a chooser, and its inner intent carries the address
        // as a one-element array.
        Intent email = nextStarted(tabs).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"northlamar@carwash-service.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(findText(tabs, "https://www.carwash-service.example/locations/north-lamar"));
        assertEquals("https://www.carwash-service.example/locations/north-lamar", nextStarted(tabs).getDataString());

        // The menu answers before the content, as it may on a device
        clickAnswering(findText(tabs, "Make This Preferred Location"), "getmenuitems.php", "getappcontent.php");
        // The stopped LoadingActivity starts no second TabsActivity on the reloaded content
        for (Intent next = nextStarted(tabs); next != null; next = nextStarted(tabs)) {
            // An intent without a component is compared as null, so implicit intents pass.
            assertFalse(next.toString(), TabsActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()));
        }
        assertEquals("102", prefs().get("KEY_LOCATION_ID"));
        // The new location is saved both in the local preferences and on the server's device
        // record, which is looked up by the stored device id.
        assertEquals("102", Store.get().device(prefs().get("KEY_DEVICE_ID")).optString("locationid"));
        // The content and menu are reloaded for North Lamar, whose home, the dashboard, is shown
        assertEquals("HomeDashboard", AppManager.getInstance().appContent.getJSONObject("styles").getString("homeFragmentId"));
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof HomeDashboardFragment);
        // The logged request bodies show that the menu and the content were both requested again
        // with location 102.
        assertTrue(WebServiceStandIn.requests().toString().contains("getmenuitems.php {\"appid\":\"YOUR_APP_ID\",\"locationid\":\"102\""));
        assertTrue(WebServiceStandIn.requests().toString().contains("getappcontent.php {\"appid\":\"YOUR_APP_ID\",\"email\":\"\",\"deviceid\":\"" + prefs().get("KEY_DEVICE_ID") + "\",\"locationid\":\"102\"}"));
    }

    /** From More, Locations, that location, then "Make This Preferred Location". */
    static void makePreferred(TabsActivity tabs, String location, String answersFirst, String answersLast) {
        tapMoreRow(tabs, "Locations");
        click(findText(tabs.findViewById(R.id.listview_locations), location));
        clickAnswering(findText(tabs, "Make This Preferred Location"), answersFirst, answersLast);
    }

    @Test
    public void aLocationChangeShowsTheNewLocationsHomeOnceWithItsOwnRewardAlert() throws Exception {
        signedIn();
        prefs().put("KEY_LOCATION_ID", "102");
        TabsActivity tabs = (TabsActivity) startApp(true);
        // The neutral button closes the free reward alert that location 102's home shows at start.
        press(alert(), AlertDialog.BUTTON_NEUTRAL);
        // Round Rock has no free reward: North Lamar's alert doesn't show over its home
        makePreferred(tabs, "Bright Bay - Round Rock", "getmenuitems.php", "getappcontent.php");
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof HomeQuickLinksFullScreenFragment);
        assertNull(screenText(tabs), openDialog());
        // Back at North Lamar, its content answering first, its alert shows once
        int shown = ShadowDialog.getShownDialogs().size();
        makePreferred(tabs, "Bright Bay - North Lamar", "getappcontent.php", "getmenuitems.php");
        assertTrue(screenText(tabs), currentFragment(tabs) instanceof HomeDashboardFragment);
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertTrue(alertText(alert()).contains("A Free Vacuum Is Waiting!"));
    }

    @Test
    public void locationsMapHasAMarkerPerLocationAndFitsThemAll() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Locations");
        click(tabs.findViewById(R.id.img_locations_map));
        Fragment screen = currentFragment(tabs);
        assertTrue(screen instanceof LocationsMapFragment);
        String markers = field(map(screen), "markers").toString();
        for (String name : new String[]{"Riverside", "North Lamar", "Round Rock", "Cedar Park"}) {
            assertTrue(markers, markers.contains("title=Bright Bay - " + name));
        }
        // Latitudes 30.245..30.52 and longitudes -97.82..-97.679, with 10% on each side
        String camera = field(map(screen), "camera").toString();
        assertTrue(camera, camera.matches(".*southwest=lat/lng: \\(30\\.217\\d*,-97\\.834\\d*\\), northeast=lat/lng: \\(30\\.547\\d*,-97\\.664\\d*\\).*"));
    }

    /** The drawable of a message row's new/seen mark. */
    static int indicator(View row) {
        // Robolectric's shadow records which resource id the drawable was made from, so the test
        // can tell circle_solid from circle_outline.
        return shadowOf(((ImageView) row.findViewById(R.id.img_message_viewed_indicator)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void messagesListHistoryMarkNewOnesAndOpenLinks() throws Exception {
        TabsActivity tabs = (TabsActivity) startApp(true);
        tapMoreRow(tabs, "Messages");
        ListView list = tabs.findViewById(R.id.listview_messages);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(findText(list, "Bright Bay Car Wash"));
        // The first seeded message is still unread, so it is marked with the solid circle.
        assertEquals(R.drawable.circle_solid, indicator(row(list, 0)));
        // getChildAt takes the row view as laid out on screen, whose click opens the message's
        // link.
        click(list.getChildAt(1));
        assertEquals("https://www.carwash-service.example/specials", nextStarted(tabs).getDataString());

        // A push sent to this device; it becomes the third row once the app is resumed and
        // Messages is opened again.
        Store.get().addPush(prefs().get("KEY_DEVICE_ID"), "Your wash code 4417 is ready.");
        returnToApp(tabs);
        tapMoreRow(tabs, "Messages");
        list = tabs.findViewById(R.id.listview_messages);
        assertEquals(3, list.getAdapter().getCount());
        assertNotNull(findText(row(list, 2), "Your wash code 4417 is ready."));
        // The second row now has the outline mark because it was opened above; the new push, at
        // index 2, is marked solid.
        assertEquals(R.drawable.circle_outline, indicator(row(list, 1)));
        assertEquals(R.drawable.circle_solid, indicator(row(list, 2)));
    }
}
